package com.webperfcenter.trainer.controller.engines;

import java.util.ArrayList;
import java.util.List;

import com.webperfcenter.util.Debug;

/**
 * The cloud engines of the configured engines, by account, and their termination.
 */
public class CloudEngineStateManager {

	/** Told when the machines of an account could not be terminated. */
	public static class TerminationFailureListener {

		protected void instanceTerminationFailed(CloudAccountConfiguration account, Exception ex) {
			Debug.log.out("Unable to terminate the cloud engines of " + account, ex);
		}
	}

	CloudEngineStateManager(EngineConfigurationManager configurations) {
		_configurations = configurations;
	}

	/** The cloud engines of the account. */
	public CloudEngineConfiguration[] getRegisteredConfigurations(CloudAccountConfiguration account) {
		List<CloudEngineConfiguration> result = new ArrayList<CloudEngineConfiguration>();
		for (CloudEngineConfiguration config : getCloudConfigurations())
			if (config.getAccount().getInternalId().equals(account.getInternalId()))
				result.add(config);
		return result.toArray(new CloudEngineConfiguration[result.size()]);
	}

	/** The number of cloud engines whose machine still runs. */
	public int getUnterminatedCloudConfigurationCount() {
		int count = 0;
		for (CloudEngineConfiguration config : getCloudConfigurations())
			if (!config.isFinishedRunning())
				count++;
		return count;
	}

	/**
	 * Terminates the running machines of every account; the failures of an account go to the
	 * listener.
	 */
	public void terminateActiveCloudInstances(TerminationFailureListener listener) {
		List<CloudAccountConfiguration> accounts = new ArrayList<CloudAccountConfiguration>();
		for (CloudEngineConfiguration config : getCloudConfigurations())
			if (!config.isFinishedRunning() && !accounts.contains(config.getAccount()))
				accounts.add(config.getAccount());
		for (CloudAccountConfiguration account : accounts) {
			try {
				terminateInstances(account);
			} catch (Exception e) {
				listener.instanceTerminationFailed(account, e);
			}
		}
	}

	/**
	 * @throws UnsupportedOperationException always: terminating machines calls the cloud provider,
	 *         which this build does not do (left to the issue that adds the cloud providers).
	 */
	private void terminateInstances(CloudAccountConfiguration account) {
		throw new UnsupportedOperationException("Terminating the cloud engines of " + account.getDisplayName()
			+ " needs the cloud provider's API, which this build does not call");
	}

	private List<CloudEngineConfiguration> getCloudConfigurations() {
		List<CloudEngineConfiguration> result = new ArrayList<CloudEngineConfiguration>();
		for (EngineConfiguration config : _configurations.getConfigurations())
			if (config instanceof CloudEngineConfiguration)
				result.add((CloudEngineConfiguration) config);
		return result;
	}

	private final EngineConfigurationManager _configurations;
}
