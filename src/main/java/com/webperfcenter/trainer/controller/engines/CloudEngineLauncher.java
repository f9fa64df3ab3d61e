/*
 * Starts a requested number of engine machines in an Amazon or Azure account and turns each into a
 * cloud engine configuration. launchEngines picks the recipe, then dispatches by account type. The
 * Amazon path opens one EC2 client for the whole launch, resolves the image, runs all instances in
 * one request, polls until they run with a public address, optionally attaches free Elastic IPs
 * and polls again. The Azure path creates one virtual machine per engine. Both paths give the
 * machines the same user data. Registration with the manager comes only after every launch call
 * has returned, so a thrown failure registers nothing.
 */
package com.webperfcenter.trainer.controller.engines;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations.VirtualMachineInfo;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.cloud.abstraction.Ec2Operations.AmiInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance;
import com.dalvinia.cloud.abstraction.Ec2Operations.ElasticIpInfo;
import com.dalvinia.cloud.abstraction.Ec2Operations.RunInstancesSpec;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConnection;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonEngineIdentifier;
import com.webperfcenter.trainer.controller.engines.amazon.UserDataEngines;
import com.webperfcenter.trainer.controller.engines.azure.AzureCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureUserDataEngines;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.engines.CloudMachineLaunchRecipeProviders.RecipeProvider;

/**
 * Launches engines in a cloud account from a machine launch recipe: starts the machines, waits
 * until they run with a public address, and registers each as a cloud engine configuration.
 */
public class CloudEngineLauncher {

	/**
	 * The recipe provider is kept as a plain Object and cast to a RecipeProvider only when it is
	 * non-null; engines is the number of machines one launch asks for.
	 */
	public CloudEngineLauncher(CloudAccountConfiguration account, Object recipe_provider, int engines) {
		_account = account;
		_recipe_provider = recipe_provider;
		_engines = engines;
	}

	/**
	 * @param register true to register the launched engines as engine configurations
	 * @throws Exception when the provider refuses the launch or a machine does not come up
	 */
	public void launchEngines(boolean register) throws Exception {
		// Without a provider (a load test's launches), the account's HTTP engine is launched.
		CloudMachineLaunchRecipe recipe = _recipe_provider != null ? ((RecipeProvider) _recipe_provider).getRecipe()
			: _account instanceof AzureConfiguration ? AzureUserDataEngines.getAzureUserDataEngine("azure-http-engine-medium")
			: UserDataEngines.getUserDataEngines((AmazonConfiguration) _account).get(0);
		CloudAccounts.log.out("Launching " + _engines + " engines in " + _account.getDisplayName() + " from " + recipe);
		// Any account that is not an Azure configuration is cast to an Amazon one, so any other
		// account type ends here with a ClassCastException.
		List<CloudEngineConfiguration> engines = _account instanceof AzureConfiguration ? launchAzure((AzureConfiguration) _account, recipe)
			: launchAmazon((AmazonConfiguration) _account, recipe);
		if (register)
			for (CloudEngineConfiguration engine : engines)
				EngineConfigurationManager.INSTANCE.addConfiguration(engine);
	}

	private List<CloudEngineConfiguration> launchAmazon(AmazonConfiguration account, CloudMachineLaunchRecipe recipe) throws Exception {
		// The try-with-resources closes the EC2 client only once the whole launch, both waits
		// included, has finished or thrown.
		try (Ec2Operations ec2 = AwsServiceFactory.createEc2Operations(account.getAccessKeyId(), account.getSecretKey(),
				account.getRegion().getAWSRegionIdentifier())) {
			return launchAmazon(account, recipe, ec2);
		}
	}

	private List<CloudEngineConfiguration> launchAmazon(AmazonConfiguration account, CloudMachineLaunchRecipe recipe, Ec2Operations ec2) throws Exception {
		String image_id = recipe.getId();
		// A public recipe names no fixed image: the newest of the base images offered in the
		// account's region is taken instead. Only a strictly later creation date replaces the
		// current pick, so on a tie the first image listed wins.
		if (recipe.getPublic()) {
			AmiInfo newest = null;
			for (AmiInfo image : ec2.describeImages(UserDataEngines.BASE_IMAGES))
				if (newest == null || image.getCreationDate().compareTo(newest.getCreationDate()) > 0)
					newest = image;
			if (newest == null)
				throw new Exception("The region " + account.getRegion().getName() + " offers no image for " + recipe.getName());
			image_id = newest.getImageId();
		}
		List<String> ids = new ArrayList<String>();
		// One run request asks for all engines at once, with the recipe's instance type and group
		// and the account's key and subnet; the instance ids it returns are what the polling and
		// the address association work from.
		for (Ec2Instance instance : ec2.runInstances(new RunInstancesSpec(image_id, recipe.getInstanceType(), _engines, account.getSecurityKey(),
				account.getSubnetId(), recipe.getSecurityGroupId(), getUserData(recipe), "Load engine - " + account.getDisplayName())).getInstances())
			ids.add(instance.getInstanceId());
		List<Ec2Instance> instances = awaitRunning(ec2, ids);
		if (recipe.isUseElasticIp()) {
			List<ElasticIpInfo> free = new ArrayList<ElasticIpInfo>();
			for (ElasticIpInfo address : ec2.describeAddresses())
				if (address.isFree())
					free.add(address);
			// Free addresses are paired with instances in list order, so with 3 instances and 2
			// free addresses the first two get one each and the third keeps the public address it
			// already had.
			for (int i = 0; i < ids.size() && i < free.size(); i++)
				ec2.associateAddress(free.get(i).getAllocationId(), ids.get(i));
			// Associating an Elastic IP changes an instance's public address, so the instances are
			// described again and the configurations are built from these newer descriptions.
			instances = awaitRunning(ec2, ids);
		}
		AmazonConnection connection = (AmazonConnection) account.createConnection();
		List<CloudEngineConfiguration> engines = new ArrayList<CloudEngineConfiguration>();
		for (Ec2Instance instance : instances)
			engines.add(new AmazonCloudEngineConfiguration(new AmazonEngineIdentifier(instance.getInstanceId(), connection), instance, null));
		return engines;
	}

	/** The instances once all run with a public address. */
	private static List<Ec2Instance> awaitRunning(Ec2Operations ec2, List<String> ids) throws Exception {
		// Polls every five seconds for up to ten minutes. The deadline is checked only after a
		// poll, so the last poll may land just past it before the timeout is thrown.
		long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
		while (true) {
			List<Ec2Instance> instances = ec2.describeInstances(ids);
			// Fewer instances described than ids asked for counts as not yet running, not as a
			// failure.
			boolean running = instances.size() == ids.size();
			for (Ec2Instance instance : instances) {
				// Any state other than pending or running, such as stopping or terminated, fails
				// the whole wait at once instead of waiting for the deadline.
				if (!"pending".equals(instance.getState()) && !"running".equals(instance.getState()))
					throw new Exception("The instance " + instance.getInstanceId() + " stopped while starting (" + instance.getState() + ")");
				running &= "running".equals(instance.getState()) && instance.getPublicIpAddress() != null;
			}
			if (running)
				return instances;
			if (System.currentTimeMillis() > deadline)
				throw new Exception("The instances " + ids + " did not start within " + START_TIMEOUT_MS / 60000 + " minutes");
			Thread.sleep(POLL_MS);
		}
	}

	/**
	 * Creates the machines one after another, each under a fresh name of "wpi-engine-" and the
	 * first eight characters of a random UUID, for example "wpi-engine-3f2a9c1e"; each
	 * configuration takes the name and public address the create call returned.
	 */
	private List<CloudEngineConfiguration> launchAzure(AzureConfiguration account, CloudMachineLaunchRecipe recipe) throws Exception {
		AzureResourceManagerOperations azure = AwsServiceFactory.createAzureResourceManagerOperations(new AzureServicePrincipalCredentials(
			account.getTenantId(), account.getClientId(), account.getClientSecret(), account.getSubscriptionId()));
		List<CloudEngineConfiguration> engines = new ArrayList<CloudEngineConfiguration>();
		for (int i = 0; i < _engines; i++) {
			String name = "wpi-engine-" + UUID.randomUUID().toString().substring(0, 8);
			VirtualMachineInfo vm = azure.createVirtualMachine(account.getRegion().getId(), name, recipe.getId(), recipe.getInstanceType(), getUserData(recipe));
			engines.add(new AzureCloudEngineConfiguration(account, vm.getName(), vm.getPublicIpAddress()));
		}
		return engines;
	}

	/**
	 * What the machine is told at start: the engine to run, the port the controller reaches it on,
	 * and how long it may stay idle before it ends itself (the cloud accounts' setting).
	 */
	private static String getUserData(CloudMachineLaunchRecipe recipe) {
		// Each line is key=value ended by a newline. A missing testcase type or version gives an
		// empty value, so for a recipe without either and with wpi.cloud.engine.port unset the
		// first lines read "engine.type=", "engine.version=" and "engine.port=1099".
		return "engine.type=" + (recipe.getTestcaseType() == null ? "" : recipe.getTestcaseType().getLabel()) + "\n"
			+ "engine.version=" + (recipe.getSoftwareVersion() == null ? "" : recipe.getSoftwareVersion()) + "\n"
			+ "engine.port=" + CloudEngineConfiguration.getEnginePort() + "\n"
			+ "engine.idle_termination_ms=" + SystemProperties.getInstance().getIdleEngineTerminationDuration().toMilliSeconds() + "\n";
	}

	/**
	 * Ten minutes; the timeout message divides by 60000 and so prints it as 10.
	 */
	private static final long START_TIMEOUT_MS = 10 * 60 * 1000;
	private static final long POLL_MS = 5000;

	private final CloudAccountConfiguration _account;
	private final Object _recipe_provider;
	private final int _engines;
}
