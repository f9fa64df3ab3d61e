/*
 * Describes a server watched by a monitoring agent at a socket address, reached directly or
 * through a SOCKS proxy. The static read and the store override save and restore the host, the
 * port and an optional proxy host and port under a properties prefix, so the manager can rebuild
 * the configuration from its file. startMonitor looks up the agent over RMI to read its version,
 * then starts an AgentServerMonitor on the same host, port and proxy. Equality goes by class and
 * by host:port, so one host on two ports makes two configurations.
 */
package com.dalvinia.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.rmi.NotBoundException;
import java.util.Properties;

import com.dalvinia.agent.AgentRegistry;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.util.Version;

/**
 * A server watched by a monitoring agent that listens on the given address, reached directly or
 * through a SOCKS proxy.
 */
public class RemoteAgentServerMonitorConfiguration extends ServerMonitorConfiguration implements RemoteAgentConfiguration {

	/** An agent whose host name is resolved by the proxy. */
	public RemoteAgentServerMonitorConfiguration(String host, int port, Proxy proxy) {
		// An unresolved address keeps the name as given, so a SOCKS proxy can resolve it on its
		// side.
		this(InetSocketAddress.createUnresolved(host, port), proxy);
	}

	public RemoteAgentServerMonitorConfiguration(InetSocketAddress address, Proxy proxy) {
		_address = address;
		// A null proxy becomes NO_PROXY, so store, the RMI lookup and the monitor never see null.
		_proxy = proxy == null ? Proxy.NO_PROXY : proxy;
	}

	static RemoteAgentServerMonitorConfiguration read(Properties props, String prefix) {
		String host = props.getProperty(prefix + "host");
		// A missing or non-numeric port throws NumberFormatException; the manager's loader catches
		// it and skips only this entry.
		int port = Integer.parseInt(props.getProperty(prefix + "port"));
		String proxy_host = props.getProperty(prefix + "proxy.host");
		if (proxy_host == null)
			return new RemoteAgentServerMonitorConfiguration(new InetSocketAddress(host, port), Proxy.NO_PROXY);
		Proxy proxy = new Proxy(Proxy.Type.SOCKS,
			InetSocketAddress.createUnresolved(proxy_host, Integer.parseInt(props.getProperty(prefix + "proxy.port"))));
		return new RemoteAgentServerMonitorConfiguration(host, port, proxy);
	}

	@Override
	void store(Properties props, String prefix) {
		props.setProperty(prefix + "host", getHost());
		props.setProperty(prefix + "port", Integer.toString(_address.getPort()));
		// Proxy keys are written only for a non-direct proxy with a socket address, so a direct
		// configuration reads back without proxy.host and takes the NO_PROXY branch of read.
		if (_proxy.type() != Proxy.Type.DIRECT && _proxy.address() instanceof InetSocketAddress) {
			InetSocketAddress proxy = (InetSocketAddress) _proxy.address();
			props.setProperty(prefix + "proxy.host", proxy.getHostString());
			props.setProperty(prefix + "proxy.port", Integer.toString(proxy.getPort()));
		}
	}

	public InetSocketAddress getAddress() {
		return _address;
	}

	@Override
	public String getHost() {
		return _address.getHostString();
	}

	@Override
	public Version getVersion() {
		return _version;
	}

	/** Reads the agent's version again, as where its upgrade ends. */
	public void readVersion(IAgentApplication agent) {
		_version = AgentRegistry.readVersion(agent);
	}

	/** The SOCKS proxy the agent is reached through, or the direct connection. */
	public Proxy getProxy() {
		return _proxy;
	}

	@Override
	public IAgentApplication getApplicationControl() throws IOException, NotBoundException {
		return (IAgentApplication) AgentRegistry.lookup(getHost(), _address.getPort(), _proxy, IAgentApplication.BINDING);
	}

	/** Connects to the agent's monitoring service, after reading the agent's version. */
	@Override
	ServerMonitor startMonitor() throws MonitorValidationException {
		try {
			// When the agent cannot be reached, _version keeps its earlier value, which is null if
			// it was never read.
			_version = AgentRegistry.readVersion(getApplicationControl());
		} catch (IOException | NotBoundException e) {
			// the monitor's own check below reports the agent that does not answer
		}
		ServerMonitor monitor = new AgentServerMonitor(this, getHost(), _address.getPort(), _proxy);
		monitor.start();
		return monitor;
	}

	@Override
	public boolean isAdvancedCapable() {
		return true;
	}

	@Override
	public ServerMonitorType getServerMonitorType() {
		// ServerMonitor.getMetrics uses this type to choose the metric list, and each poll
		// compares it with the current definition's type.
		return isAdvancedMode() ? ServerMonitorType.WP_ADVANCED : ServerMonitorType.WP_BASIC;
	}

	@Override
	String getIdentity() {
		// For example, "db1:1099". Two configurations for the same host on different ports stay
		// distinct.
		return getHost() + ":" + _address.getPort();
	}

	private final InetSocketAddress _address;
	private final Proxy _proxy;
	/**
	 * volatile because startMonitor and readVersion may run on other threads than the readers of
	 * getVersion.
	 */
	private volatile Version _version;
}
