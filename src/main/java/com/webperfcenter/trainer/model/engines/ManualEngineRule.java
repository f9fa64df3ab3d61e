/*
 * Rule naming a remote engine by host and port; the simulator looks the address up among
 * configured remote engines and flags the assignment when an enabled rule finds none.
 */
package com.webperfcenter.trainer.model.engines;

import com.dalvinia.net.hostname.HostPort;

/** Whether the remote engine at an address is used. */
public class ManualEngineRule implements EngineAssignmentRule {

	private static final long serialVersionUID = 1L;

	public ManualEngineRule(HostPort address, boolean enabled) {
		_address = address;
		_enabled = enabled;
	}

	public HostPort getAddress() {
		return _address;
	}

	public boolean getEnabled() {
		return _enabled;
	}

	private final HostPort _address;
	private final boolean _enabled;
}
