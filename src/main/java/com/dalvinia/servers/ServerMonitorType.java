/*
 * The monitor kinds and the text key and licence flag of each. The key builds the lookup for a
 * display name, and the flag feeds the licence check made when a configuration is enabled.
 */
package com.dalvinia.servers;

import com.webperfcenter.util.TextFactory;

/**
 * The kinds of server monitors: the basic and advanced modes of the monitoring agent, the Windows
 * performance counters, an HTTP status page, and Amazon CloudWatch (EC2 and RDS).
 */
public enum ServerMonitorType {
	WP_BASIC("wp_basic", false),
	/**
	 * Only WP_ADVANCED carries the licence flag; CLOUDWATCH is gated by account tier in a separate
	 * check.
	 */
	WP_ADVANCED("wp_advanced", true),
	WINDOWS("windows", false),
	HTTP("http", false),
	CLOUDWATCH("cloudwatch", false);

	ServerMonitorType(String key, boolean requires_license) {
		_key = key;
		_requires_license = requires_license;
	}

	public String toLocalizedString() {
		// For example, HTTP looks up "ServerMonitorType.http".
		return TextFactory.getText("ServerMonitorType." + _key);
	}

	/** True for the monitor types that a licence must allow before they are enabled. */
	public boolean requiresLicense() {
		return _requires_license;
	}

	private final String _key;
	private final boolean _requires_license;
}
