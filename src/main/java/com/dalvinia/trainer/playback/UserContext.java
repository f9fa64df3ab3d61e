/*
 * Holds the NetworkContext a virtual user's connection pool is built with; it is fixed at
 * construction.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.NetworkContext;

/**
 * What a virtual user's connections are made with.
 */
public class UserContext {
	public UserContext(NetworkContext network_context) {
		_network_context = network_context;
	}

	public NetworkContext getNetworkContext() {
		return _network_context;
	}

	private final NetworkContext _network_context;
}
