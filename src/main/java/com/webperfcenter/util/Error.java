/*
 * Holds one reported problem: a fixed description, an optional long description and an optional
 * cause. It also has a time and a warning flag that can be changed after construction. The time
 * starts at the moment of construction. getLongDescription falls back to the short description,
 * and toString shows only the short one.
 */
package com.webperfcenter.util;

import java.io.Serializable;

/**
 * An error met while recording, replaying or load testing: what happened, in short and at length,
 * when, the exception behind it if any, and whether it is only a warning.
 */
public class Error implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _description;
	private final String _long_description;
	private final Throwable _exception;
	/**
	 * Set when the object is made; setTime replaces it with any value, unchecked.
	 */
	private long _time = System.currentTimeMillis();
	private boolean _warning_only = false;

	public Error(String description) {
		// The long description and exception are null, so getLongDescription returns the
		// description and getException returns null.
		this(description, null, null);
	}

	public Error(String description, String long_description, Throwable exception) {
		_description = description;
		_long_description = long_description;
		_exception = exception;
	}

	public String getDescription() {
		return _description;
	}

	/**
	 * @return the long description, or the description when there is none.
	 */
	public String getLongDescription() {
		// An empty long description is kept, not replaced by the description.
		return _long_description == null ? _description : _long_description;
	}

	/**
	 * @return the exception behind the error, or null.
	 */
	public Throwable getException() {
		return _exception;
	}

	/**
	 * @return when the error happened: the time it was made, unless it was set.
	 */
	public long getTime() {
		return _time;
	}

	public void setTime(long time) {
		_time = time;
	}

	public boolean isWarningOnly() {
		return _warning_only;
	}

	public void setWarningOnly(boolean warning_only) {
		_warning_only = warning_only;
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
