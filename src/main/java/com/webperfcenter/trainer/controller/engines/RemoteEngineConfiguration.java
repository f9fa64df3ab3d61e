package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.util.Properties;

import com.dalvinia.agent.AgentRegistry;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.util.Version;
import com.webperfcenter.trainer.server.iPlaybackEngine;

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
	 * Connects to the engine that the RMI registry at the address serves under
	 * {@link #ENGINE_BINDING}, and reads its version.
	 */
	@Override
	protected EngineMonitor connect() throws IOException, NotBoundException {
		iPlaybackEngine engine = (iPlaybackEngine) AgentRegistry.lookup(getHost(), _address.getPort(), null, ENGINE_BINDING);
		_version = AgentRegistry.readVersion(getApplicationControl());
		return new EngineMonitor(this, engine);
	}

	@Override
	public IAgentApplication getApplicationControl() throws IOException, NotBoundException {
		return (IAgentApplication) AgentRegistry.lookup(getHost(), _address.getPort(), null, IAgentApplication.BINDING);
	}

	/** The version the engine reported when last connected, or null. */
	@Override
	public Version getVersion() {
		return _version;
	}

	private String getHost() {
		return _address.getHostName().getDisplayName();
	}

	/** The name a remote engine binds its playback engine under in its RMI registry. */
	public static final String ENGINE_BINDING = "engine";

	private volatile Version _version;
	public final HostPort _address;
}
