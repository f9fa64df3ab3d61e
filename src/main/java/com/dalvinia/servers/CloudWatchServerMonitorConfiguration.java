/*
 * Holds the settings of one CloudWatch-watched EC2 instance: account, region, instance id and
 * display name. They are read from and stored to Properties under a key prefix with the keys
 * account, region, instance and name. startMonitor returns no monitor object for this type.
 */
package com.dalvinia.servers;

import java.util.Properties;

/**
 * An EC2 instance watched through Amazon CloudWatch under a monitoring account. The CloudWatch
 * bridge collects its metrics during a load test while it is enabled.
 */
public class CloudWatchServerMonitorConfiguration extends ServerMonitorConfiguration {

	public CloudWatchServerMonitorConfiguration(String account_name, String region, String instance_id, String display_name) {
		_account_name = account_name;
		_region = region;
		_instance_id = instance_id;
		// A null or empty name falls back to the instance id, e.g. instance "i-1" with name ""
		// shows as "i-1".
		_display_name = display_name == null || display_name.isEmpty() ? instance_id : display_name;
	}

	static CloudWatchServerMonitorConfiguration read(Properties props, String prefix) {
		return new CloudWatchServerMonitorConfiguration(props.getProperty(prefix + "account"), props.getProperty(prefix + "region"),
			props.getProperty(prefix + "instance"), props.getProperty(prefix + "name"));
	}

	@Override
	void store(Properties props, String prefix) {
		// Properties rejects null values, so storing a configuration whose account, region or
		// instance id is null throws NullPointerException; the display name can only be null when
		// the instance id is too.
		props.setProperty(prefix + "account", _account_name);
		props.setProperty(prefix + "region", _region);
		props.setProperty(prefix + "instance", _instance_id);
		// The fallback name is stored as well, so a reread configuration gets the instance id as
		// its explicit name.
		props.setProperty(prefix + "name", _display_name);
	}

	@Override
	ServerMonitor startMonitor() {
		// the CloudWatch bridge polls the enabled instances when a test starts
		return null;
	}

	public String getAccountName() {
		return _account_name;
	}

	public String getInstanceId() {
		return _instance_id;
	}

	@Override
	public String getDisplayName() {
		return _display_name;
	}

	@Override
	public String getHost() {
		// The display name doubles as the host.
		return _display_name;
	}

	@Override
	public ServerMonitorType getServerMonitorType() {
		return ServerMonitorType.CLOUDWATCH;
	}

	@Override
	String getIdentity() {
		// Account, region and instance id joined by "/", e.g. "acct/us-east-1/i-1".
		return _account_name + "/" + _region + "/" + _instance_id;
	}

	private final String _account_name;
	private final String _region;
	private final String _instance_id;
	private final String _display_name;
}
