package com.webperfcenter.trainer.controller.engines;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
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
	 * Ends the running machines of the account's engines; the engines are then finished and no
	 * longer configured.
	 */
	private void terminateInstances(CloudAccountConfiguration account) throws Exception {
		List<CloudEngineConfiguration> engines = new ArrayList<CloudEngineConfiguration>();
		List<String> ids = new ArrayList<String>();
		for (CloudEngineConfiguration config : getRegisteredConfigurations(account))
			if (!config.isFinishedRunning()) {
				engines.add(config);
				ids.add(config.getInstanceId());
			}
		if (engines.isEmpty())
			return;
		CloudAccounts.log.out("Terminating the cloud engines " + ids + " of " + account.getDisplayName());
		if (account instanceof AzureConfiguration) {
			AzureConfiguration azure = (AzureConfiguration) account;
			AzureResourceManagerOperations operations = AwsServiceFactory.createAzureResourceManagerOperations(new AzureServicePrincipalCredentials(
				azure.getTenantId(), azure.getClientId(), azure.getClientSecret(), azure.getSubscriptionId()));
			for (String id : ids)
				operations.deleteVirtualMachine(id);
		} else {
			AmazonConfiguration amazon = (AmazonConfiguration) account;
			AwsServiceFactory.createEc2Operations(amazon.getAccessKeyId(), amazon.getSecretKey(), amazon.getRegion().getAWSRegionIdentifier())
				.terminateInstances(ids);
		}
		for (CloudEngineConfiguration config : engines) {
			config.setFinishedRunning();
			try {
				_configurations.removeConfiguration(config);
			} catch (AsychronousShutdownException e) {
				Debug.log.out("CloudEngineStateManager - " + e.getMessage());
			}
		}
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
