package com.dalvinia.util;

import java.io.Serializable;

/**
 * When a resource of a repository was created, and whether it was created in this session (a new
 * resource is listed first until it is renamed). Only the creation time is saved.
 */
public class ResourceMetadata implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long _creation_timestamp;
	private transient boolean _new;

	public ResourceMetadata() {
		_creation_timestamp = System.currentTimeMillis();
		_new = true;
	}

	/**
	 * @return the creation time, in milliseconds since 1970.
	 */
	public long getCreationTimestamp() {
		return _creation_timestamp;
	}

	public boolean isNew() {
		return _new;
	}

	public void setNew(boolean is_new) {
		_new = is_new;
	}
}
