/*
 * Holds the settings of one CloudWatch-watched RDS database: account, region, database instance id
 * and display name. They are stored to and read from Properties under a key prefix, with the
 * database id under the key instance. Like the EC2 settings, it reports the CLOUDWATCH type and
 * builds no monitor object itself.
 */
package com.dalvinia.servers;

import java.util.Properties;

/**
 * An RDS database instance watched through Amazon CloudWatch under a monitoring account.
 */
public class RDSServerMonitorConfiguration extends ServerMonitorConfiguration {

	public RDSServerMonitorConfiguration(String account_name, String region, String db_instance_id, String display_name) {
		_account_name = account_name;
		_region = region;
		_db_instance_id = db_instance_id;
		// A null or empty name falls back to the database id, e.g. "db-1".
		_display_name = display_name == null || display_name.isEmpty() ? db_instance_id : display_name;
	}

	static RDSServerMonitorConfiguration read(Properties props, String prefix) {
		return new RDSServerMonitorConfiguration(props.getProperty(prefix + "account"), props.getProperty(prefix + "region"),
			props.getProperty(prefix + "instance"), props.getProperty(prefix + "name"));
	}

	@Override
	void store(Properties props, String prefix) {
		// Properties rejects null values, so a null account, region or database id makes storing
		// throw NullPointerException.
		props.setProperty(prefix + "account", _account_name);
		props.setProperty(prefix + "region", _region);
		props.setProperty(prefix + "instance", _db_instance_id);
		props.setProperty(prefix + "name", _display_name);
	}

	@Override
	ServerMonitor startMonitor() {
		// the CloudWatch bridge polls the enabled databases when a test starts
		return null;
	}

	public String getAccountName() {
		return _account_name;
	}

	public String getDbInstanceId() {
		return _db_instance_id;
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
		// Account, region and database id joined by "/", e.g. "acct/eu-west-1/db-1".
		return _account_name + "/" + _region + "/" + _db_instance_id;
	}

	private final String _account_name;
	private final String _region;
	private final String _db_instance_id;
	private final String _display_name;
}
