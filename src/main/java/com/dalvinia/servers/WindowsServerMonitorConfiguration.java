/*
 * Describes a monitored Windows server by its network address: read resolves the host property
 * under the prefix and store writes the host name back. getHost gives the address's host name and
 * getIdentity its numeric IP text, so differently spelled names of one address give the same
 * identity.
 */
package com.dalvinia.servers;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * A Windows server read through its performance counters.
 */
public class WindowsServerMonitorConfiguration extends ServerMonitorConfiguration {

	public WindowsServerMonitorConfiguration(InetAddress address) {
		_address = address;
	}

	static WindowsServerMonitorConfiguration read(Properties props, String prefix) throws UnknownHostException {
		return new WindowsServerMonitorConfiguration(InetAddress.getByName(props.getProperty(prefix + "host")));
	}

	@Override
	void store(Properties props, String prefix) {
		props.setProperty(prefix + "host", getHost());
	}

	@Override
	public String getHost() {
		return _address.getHostName();
	}

	@Override
	public ServerMonitorType getServerMonitorType() {
		return ServerMonitorType.WINDOWS;
	}

	@Override
	String getIdentity() {
		return _address.getHostAddress();
	}

	private final InetAddress _address;
}
