package com.webperfcenter.trainer.controller.engines;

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

	@Override
	public String getEngineName() {
		return _instance_id;
	}

	@Override
	protected String getIdentity() {
		return _account.getInternalId() + "/" + _instance_id;
	}

	/**
	 * @throws UnsupportedOperationException always: reaching an engine in the cloud needs the engine's
	 *         remote protocol (left to the issue that adds the remote engine connection).
	 */
	@Override
	protected EngineMonitor connect() {
		throw new UnsupportedOperationException("Connecting to the cloud engine " + getTooltip()
			+ " needs the engine's remote protocol, which this build does not hold");
	}

	private final CloudAccountConfiguration _account;
	private final String _instance_id;
	private volatile boolean _finished_running;
}
