/*
 * Gives static access to one CloudWatch monitoring service, or null when none is set.
 */
package com.dalvinia.servers;

/**
 * Holds the CloudWatch monitoring service the plug-in registered at start (null before and after).
 */
public class CloudWatchMonitorServiceHolder {

	private CloudWatchMonitorServiceHolder() {
	}

	public static CloudWatchMonitorService get() {
		return _service;
	}

	public static void set(CloudWatchMonitorService service) {
		_service = service;
	}

	/**
	 * Volatile so a service set on one thread is seen by readers on others.
	 */
	private static volatile CloudWatchMonitorService _service;
}
