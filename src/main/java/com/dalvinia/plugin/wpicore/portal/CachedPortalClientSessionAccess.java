/*
 * Wraps another PortalClientAccess and remembers the first client it returns, so later calls reuse
 * it. A client passed to the constructor is used as is, and the parent is never asked.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.peltanor.portal.common.database.PortalServiceDatabase;

import java.io.IOException;

public class CachedPortalClientSessionAccess implements PortalClientAccess {

	public CachedPortalClientSessionAccess(PortalClientAccess parent) {
		this(parent, null);
	}

	public CachedPortalClientSessionAccess(PortalClientAccess parent, PortalServiceDatabase client) {
		if(parent == null) throw new NullPointerException("parent");
		_parent = parent;
		_client = client;
	}

	@Override
	public synchronized PortalServiceDatabase getClient() throws IOException {
		// If the parent throws, nothing is cached and the next call asks the parent again.
		// Synchronization keeps concurrent callers from creating two clients.
		if(_client == null) {
			_client = _parent.getClient();
		}

		return _client;
	}

	private PortalServiceDatabase _client;
	private final PortalClientAccess _parent;
}
