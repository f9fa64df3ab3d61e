/*
 * Immutable rule asking for a number of cloud engines in one datacenter, with an enabled flag and
 * an Elastic IP choice; the simulator reads it to count launches.
 */
package com.webperfcenter.trainer.model.engines;

import com.webperfcenter.trainer.controller.engines.CloudDatacenter;

/** Run a number of cloud engines in a datacenter, with Elastic IP addresses or not. */
public class CloudEngineAssignmentRule implements EngineAssignmentRule {

	private static final long serialVersionUID = 1L;

	/**
	 * Values are stored unchecked; the simulator ignores the rule when it is disabled or its count
	 * is zero or less.
	 */
	public CloudEngineAssignmentRule(CloudDatacenter datacenter, int engines, boolean enabled, boolean use_elastic_ip) {
		_datacenter = datacenter;
		_engines = engines;
		_enabled = enabled;
		_use_elastic_ip = use_elastic_ip;
	}

	public CloudDatacenter getDatacenter() {
		return _datacenter;
	}

	public int getNumberEngines() {
		return _engines;
	}

	public boolean getEnabled() {
		return _enabled;
	}

	public boolean getUseElasticIp() {
		return _use_elastic_ip;
	}

	private final CloudDatacenter _datacenter;
	private final int _engines;
	private final boolean _enabled;
	private final boolean _use_elastic_ip;
}
