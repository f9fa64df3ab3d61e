/*
 * Drives cloud engine launches end to end against a CloudStandIn HTTP server. Before each test the
 * server is started on a free port, and the workspace, the EC2 endpoint and both Azure endpoints
 * are pointed at it through system properties. After each test those properties and
 * wpi.cloud.engine.port are cleared and the server is stopped. Each test builds an account,
 * launches through createCloudEngineLauncher and reads what the cloud manager of the shared
 * EngineConfigurationManager.INSTANCE registered. Tests that register engines terminate them
 * through terminateActiveCloudInstances, so the shared manager is left with none for that account.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations.Ec2Instance;
import com.dalvinia.privilege.PrivilegeManager;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonCloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonRegion;
import com.webperfcenter.trainer.controller.engines.amazon.UserDataEngines;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureUserDataEngines;
import com.webperfcenter.trainer.model.engines.CloudMachineLaunchRecipeProviders;

import standin.cloud.CloudStandIn;
import standin.engine.RemoteEngineStandIn;

/**
 * Launching cloud engines as the engine dialogs do once past their licence gate, and terminating
 * them as the termination dialog does.
 */
class CloudEngineLauncherTest {

	/**
	 * JUnit gives each test a fresh directory, which setup makes the workspace.
	 */
	@TempDir
	Path _dir;

	@BeforeEach
	void startStandIn() throws Exception {
		// Port 0 lets the server pick a free port, and getPort reports the one it took, which
		// every endpoint below is built from.
		_standin = CloudStandIn.start(0);
		String address = "http://127.0.0.1:" + _standin.getPort();
		System.setProperty("wpicore.workspace", _dir.toString());
		// The EC2 endpoint and both Azure endpoints share one address, so a single server answers
		// both clouds' calls.
		System.setProperty("aws.endpointUrl", address);
		System.setProperty("wpi.azure.login.endpoint", address);
		System.setProperty("wpi.azure.management.endpoint", address);
	}

	@AfterEach
	void stopStandIn() {
		// wpi.cloud.engine.port is cleared here although setup never sets it, because two tests
		// and startEngine set it and it must not carry into the next test.
		for (String property : new String[] { "wpi.cloud.engine.port", "aws.endpointUrl", "wpi.azure.login.endpoint", "wpi.azure.management.endpoint", "wpicore.workspace" })
			System.clearProperty(property);
		_standin.stop();
	}

	@Test
	void twoAmazonEnginesAreLaunchedConnectedAndTerminated() throws Exception {
		// Precondition: the remote-engine privilege is refused. The launcher is driven directly,
		// so the launch path runs without passing that gate.
		assertFalse(PrivilegeManager.getInstance().hasRemoteEnginePrivileges(), "the dialogs' licence gate stays shut here");
		AmazonConfiguration account = new AmazonConfiguration("AKIAEXAMPLE0000002", "made-up secret", AmazonRegion.US_WEST_2);
		account.setName("Launch test");
		// The security key 'default' is one the server accepts, unlike the name used in
		// aRefusedLaunchRegistersNoEngine.
		account.setSecurityKey("default");
		AmazonAMICloudMachineLaunchRecipe http_engine = UserDataEngines.getUserDataEngines(account).get(0);

		// Asks for 2 machines with a null third argument. The assertions right after rely on
		// launchEngines(true) returning with the engines already registered.
		account.createCloudEngineLauncher(CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(http_engine), 2, null).launchEngines(true);

		CloudEngineStateManager cloud = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
		CloudEngineConfiguration[] engines = cloud.getRegisteredConfigurations(account);
		assertEquals(2, engines.length);
		assertEquals("127.0.0.1", ((AmazonCloudEngineConfiguration) engines[0]).getPublicIpAddress());
		// The ids are kept now because termination unregisters the configurations, and the states
		// are read again by id afterwards.
		List<String> ids = Arrays.asList(engines[0].getInstanceId(), engines[1].getInstanceId());
		// states asks EC2 through its own client, so this checks the cloud's view and not the
		// registered configurations.
		assertEquals(Arrays.asList("running", "running"), states(account, ids));
		// startEngine publishes the engine server's port through wpi.cloud.engine.port before the
		// connections, and the server is closed after both engines connect.
		try (RemoteEngineStandIn engine = startEngine()) {
			for (CloudEngineConfiguration launched : engines) {
				launched.connectAndEnable();
				assertTrue(launched.isEnabled());
				assertNotNull(launched.getMonitor().getEngine());
			}
		}

		// Termination failures are collected rather than thrown. Comparing them with an empty list
		// prints any exception in the assertion message.
		List<Exception> failures = new ArrayList<Exception>();
		cloud.terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener() {
			@Override
			protected void instanceTerminationFailed(CloudAccountConfiguration failed, Exception ex) {
				failures.add(ex);
			}
		});

		assertEquals(new ArrayList<Exception>(), failures);
		// The configurations kept from before termination must report finished, while the manager
		// holds none for the account.
		assertTrue(engines[0].isFinishedRunning() && engines[1].isFinishedRunning());
		assertEquals(0, cloud.getRegisteredConfigurations(account).length);
		assertEquals(Arrays.asList("terminated", "terminated"), states(account, ids));
	}

	@Test
	void theMachinesAreToldThePortTheControllerReachesTheirEnginesOn() throws Exception {
		// Set before launch, so the user data stored for the instance must carry it as the line
		// engine.port=1100 followed by a newline.
		System.setProperty("wpi.cloud.engine.port", "1100");
		AmazonConfiguration account = new AmazonConfiguration("AKIAEXAMPLE0000004", "made-up secret", AmazonRegion.US_WEST_2);
		account.setSecurityKey("default");

		account.createCloudEngineLauncher(CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(
			UserDataEngines.getUserDataEngines(account).get(0)), 1, null).launchEngines(true);

		CloudEngineStateManager cloud = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
		// Read before terminating, because the instance id comes from the registered
		// configuration, which termination removes.
		String user_data = _standin.getUserData(cloud.getRegisteredConfigurations(account)[0].getInstanceId());
		// Terminating before the assertion means a failure leaves no registered engine behind for
		// the next test.
		cloud.terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener());
		assertTrue(user_data.contains("engine.port=1100\n"), user_data);
	}

	@Test
	void aRefusedLaunchRegistersNoEngine() throws Exception {
		AmazonConfiguration account = new AmazonConfiguration("AKIAEXAMPLE0000003", "made-up secret", AmazonRegion.US_EAST_1);
		// A key pair name the server does not know makes the launch fail.
		account.setSecurityKey("no such key pair");
		AmazonAMICloudMachineLaunchRecipe http_engine = UserDataEngines.getUserDataEngines(account).get(0);

		// Any exception type passes, so the message is checked instead.
		Exception refused = assertThrows(Exception.class, () -> account.createCloudEngineLauncher(
			CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(http_engine), 1, null).launchEngines(true));

		// String.valueOf turns a null message into "null", so the assertion fails with the message
		// shown instead of throwing.
		assertTrue(String.valueOf(refused.getMessage()).contains("no such key pair"), refused.getMessage());
		// A refused launch registers nothing, so there is nothing to terminate.
		assertEquals(0, EngineConfigurationManager.INSTANCE.getCloudEngineManager().getRegisteredConfigurations(account).length);
	}

	@Test
	void azureEnginesAreLaunchedAndTerminated() throws Exception {
		AzureConfiguration account = new AzureConfiguration();
		account.setName("Azure test");
		account.setTenantId("contoso.example");
		account.setClientId("client");
		account.setClientSecret("made-up secret");
		account.setSubscriptionId("8f4c1d2e-0b5a-4c3e-9d7f-1a2b3c4d5e6f");

		// The Azure recipe is looked up by the name 'azure-http-engine-medium', and two machines
		// are asked for.
		account.createCloudEngineLauncher(CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe(
			AzureUserDataEngines.getAzureUserDataEngine("azure-http-engine-medium")), 2, null).launchEngines(true);

		CloudEngineStateManager cloud = EngineConfigurationManager.INSTANCE.getCloudEngineManager();
		CloudEngineConfiguration[] engines = cloud.getRegisteredConfigurations(account);
		assertEquals(2, engines.length);
		// getPublicIpAddress is read from the base type here, with no cast as in the EC2 test.
		assertEquals("127.0.0.1", engines[1].getPublicIpAddress());

		// A plain TerminationFailureListener collects nothing, so success is judged by the empty
		// registration and the finished state below.
		cloud.terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener());

		assertEquals(0, cloud.getRegisteredConfigurations(account).length);
		assertTrue(engines[0].isFinishedRunning());
	}

	/** The remote engine stand-in, where the launched machines' engines are reached. */
	private static RemoteEngineStandIn startEngine() throws Exception {
		int port;
		// Binds port 0 on loopback and closes the socket at once, only to learn a free port
		// number.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Published before the engine starts. stopStandIn clears it after the test.
		System.setProperty("wpi.cloud.engine.port", Integer.toString(port));
		return RemoteEngineStandIn.start(InetAddress.getLoopbackAddress(), port, Files.createTempDirectory("engine").toFile());
	}

	/**
	 * Builds its own EC2 operations from the account's keys and region. It returns the states in
	 * the order describeInstances answers, which the test compares with a two-element list.
	 */
	private static List<String> states(AmazonConfiguration account, List<String> ids) throws Exception {
		List<String> states = new ArrayList<String>();
		for (Ec2Instance instance : AwsServiceFactory.createEc2Operations(account.getAccessKeyId(), account.getSecretKey(),
				account.getRegion().getAWSRegionIdentifier()).describeInstances(ids))
			states.add(instance.getState());
		return states;
	}

	/**
	 * One server per test, set in startStandIn and stopped in stopStandIn.
	 */
	private CloudStandIn _standin;
}
