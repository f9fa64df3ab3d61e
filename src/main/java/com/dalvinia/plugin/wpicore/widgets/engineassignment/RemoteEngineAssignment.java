/*
 * One remote engine row, keyed by host and port, with an optional live configuration that gives it
 * a display name and lets the row be turned into a manual engine rule.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.webperfcenter.trainer.model.engines.ManualEngineRule;
import com.dalvinia.net.hostname.HostPort;

import java.util.Comparator;

class RemoteEngineAssignment extends SingleEngineAssignmentSelection {
	public RemoteEngineAssignment(HostPort address) {
		_address = address;
	}
	
	@Override
	public String getName() {
		// Without a configuration the host name of the address is shown instead.
		if (_configuration != null) {
			return _configuration.getDisplayName();
		}
		return _address.getHostName().toString();
	}
	
	public HostPort getAddress() {
		return _address;
	}
	
	public void setConfiguration(RemoteEngineConfiguration config) {
		_configuration = config;
	}
	
	@Override
	public EngineConfiguration getConfiguration() {
		return _configuration;
	}
	
	@Override
	public void configure(EngineAssignmentConfigurationBuilder builder) {
		// Writes the address with the current check state, whether or not a configuration is
		// attached.
		ManualEngineRule rule = new ManualEngineRule(_address, getEnabled());
		builder.addRule(rule);
	}
	
	/**
	 * Orders by address alone, so two assignments with equal addresses count as the same in a
	 * TreeSet.
	 */
	public static Comparator<RemoteEngineAssignment> addressComparator() {
		return new Comparator<RemoteEngineAssignment>() {
			@Override
			public int compare(RemoteEngineAssignment o1,
					RemoteEngineAssignment o2) {
				return o1.getAddress().compareTo(o2.getAddress());
			}
		};
	}
	
	private RemoteEngineConfiguration _configuration;
	private final HostPort _address;
}
