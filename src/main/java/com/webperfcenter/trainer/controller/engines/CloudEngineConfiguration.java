package com.webperfcenter.trainer.controller.engines;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.registry.Registry;

import com.dalvinia.agent.AgentRegistry;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.util.Version;
import com.webperfcenter.trainer.server.iPlaybackEngine;

/**
 * An engine running on a machine launched in a cloud account. Until the machine runs, the engine
 * cannot be enabled.
 */
public abstract class CloudEngineConfiguration extends EngineConfiguration {

	protected CloudEngineConfiguration(CloudAccountConfiguration account, String instance_id) {
		_account = account;
		_instance_id = instance_id;
	}

	public CloudAccountConfiguration getAccount() {
		return _account;
	}

	public String getInstanceId() {
		return _instance_id;
	}

	public String getTooltip() {
		return _account.getDisplayName() + " - " + _instance_id;
	}

	/** True once the machine stopped running (terminated or failed). */
	public boolean isFinishedRunning() {
		return _finished_running;
	}

	void setFinishedRunning() {
		_finished_running = true;
	}

	/** The machine's address, where its engine is reached. */
	public abstract String getPublicIpAddress();

	@Override
	public String getEngineName() {
		return _instance_id;
	}

	@Override
	protected String getIdentity() {
		return _account.getInternalId() + "/" + _instance_id;
	}

	/**
	 * Reaches the engine on the machine through the engines' remote protocol (RMI), as a remote
	 * engine: at the machine's address, on the port of the setting wpi.cloud.engine.port (by default
	 * the registry's own port), and reads its version.
	 */
	@Override
	protected EngineMonitor connect() throws IOException, NotBoundException {
		int port = getEnginePort();
		iPlaybackEngine engine = (iPlaybackEngine) AgentRegistry.lookup(getPublicIpAddress(), port, null, RemoteEngineConfiguration.ENGINE_BINDING);
		_version = AgentRegistry.readVersion((IAgentApplication) AgentRegistry.lookup(getPublicIpAddress(), port, null, IAgentApplication.BINDING));
		return new EngineMonitor(this, engine);
	}

	/** The port cloud engines listen on and are reached on: the setting wpi.cloud.engine.port, by default the registry's own port. */
	public static int getEnginePort() {
		return Integer.getInteger("wpi.cloud.engine.port", Registry.REGISTRY_PORT);
	}

	/** The version the engine reported when last connected, or null. */
	@Override
	public Version getVersion() {
		return _version;
	}

	private final CloudAccountConfiguration _account;
	private final String _instance_id;
	private volatile boolean _finished_running;
	private volatile Version _version;
}
