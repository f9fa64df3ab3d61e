/*
 * Represents one cloud datacenter row in the engine assignment table and turns it into a cloud
 * assignment rule. It holds an optional account, a requested engine count and an elastic IP flag.
 * The displayed name comes from the account when one is set, else from the datacenter's region,
 * and a row with no account counts as missing. The inherited enabled flag controls both the
 * effective count and the rule handed to the builder.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudDatacenter;
import com.webperfcenter.trainer.model.engines.CloudEngineAssignmentRule;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

public class CloudAccountUsage extends AbstractEngineAssignmentSelection {

	public CloudAccountUsage(CloudDatacenter datacenter, int engines) {
		_datacenter = datacenter;
		setEngineCount(engines);
	}

	public CloudAccountConfiguration getAccount() {
		return _account;
	}

	public void setAccount(CloudAccountConfiguration account) {
		_account = account;
	}

	@Override
	public String getName() {
		if (_account != null) {
			return _account.getDisplayName();
		} else {
			return _datacenter.getRegionName();
		}
	}

	@Override
	public boolean isMissing() {
		if (_account == null) {
			return true;
		} else {
			return false;
		}
	}

	public int getEngineCount() {
		return _engine_count;
	}

	public void setEngineCount(int enginecount) {
		_engine_count = enginecount;
	}

	/**
	 * A disabled row reports 0 so totals leave it out, but the stored count is left untouched, so
	 * enabling the row again restores it.
	 */
	public int getEffectiveEngineCount() {
		if (!getEnabled()) {
			return 0;
		} else {
			return _engine_count;
		}
	}
	
	public boolean getUseElasticIp() {
		return _use_elastic_ip;
	}
	
	public void setUseElasticIp(boolean use_elastic_ip) {
		_use_elastic_ip = use_elastic_ip;
	}
	
	/**
	 * With no datacenter nothing is added. Otherwise the rule carries the effective count, so a
	 * disabled row with 5 stored engines yields a rule for 0 engines marked disabled.
	 */
	public void configure(EngineAssignmentConfigurationBuilder builder) {
		if (_datacenter == null) {
			return;
		}
		CloudEngineAssignmentRule rule = 
				new CloudEngineAssignmentRule(
						_datacenter, 
						getEffectiveEngineCount(), 
						getEnabled(), 
						_use_elastic_ip);
		builder.addRule(rule);
	}
	
	private final CloudDatacenter _datacenter;
	private CloudAccountConfiguration _account;
	private int _engine_count;
	private boolean _use_elastic_ip;
}
