package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.util.Properties;

import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.net.hostname.HostPort;

/**
 * An engine on another machine, reached at a host and port from the settings.
 */
public class RemoteEngineConfiguration extends EngineConfiguration implements RemoteAgentConfiguration {

	RemoteEngineConfiguration(HostPort address) {
		_address = address;
	}

	static RemoteEngineConfiguration read(Properties props, String prefix) {
		return new RemoteEngineConfiguration(new HostPort(props.getProperty(prefix + "host"), Integer.parseInt(props.getProperty(prefix + "port"))));
	}

	public HostPort getAddress() {
		return _address;
	}

	@Override
	public String getEngineName() {
		return _address.toString();
	}

	@Override
	protected String getIdentity() {
		return _address.toString();
	}

	@Override
	protected String getTypeKey() {
		return "remote";
	}

	@Override
	protected void store(Properties props, String prefix) {
		props.setProperty(prefix + "host", _address.getHostName().getDisplayName());
		props.setProperty(prefix + "port", Integer.toString(_address.getPort()));
	}

	/**
	 * @throws UnsupportedOperationException always: the engine's remote protocol is not part of this
	 *         build (left to the issue that adds the remote engine connection).
	 */
	@Override
	protected EngineMonitor connect() {
		throw new UnsupportedOperationException("Connecting to the engine at " + _address
			+ " needs the engine's remote protocol, which this build does not hold");
	}

	@Override
	public IAgentApplication getApplicationControl() throws IOException, NotBoundException {
		throw new UnsupportedOperationException("Controlling the engine at " + _address
			+ " needs the engine's remote protocol, which this build does not hold");
	}

	public final HostPort _address;
}
