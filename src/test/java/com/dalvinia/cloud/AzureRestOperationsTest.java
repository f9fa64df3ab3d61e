/*
 * Points the Azure login and management endpoints at a local CloudStandIn server. Through the
 * operations that AwsServiceFactory creates, it checks that a known subscription is accessible,
 * with one region enabled and another not, and that an unknown subscription or an empty secret is
 * refused.
 */
package com.dalvinia.cloud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.cloud.abstraction.AzureResourceManagerOperations;
import com.dalvinia.cloud.abstraction.AzureServicePrincipalCredentials;

import standin.cloud.CloudStandIn;

/** The Azure account dialog's verify: the subscription, then the region. */
class AzureRestOperationsTest {

	@TempDir
	Path _dir;

	@BeforeEach
	void startStandIn() throws Exception {
		// Started before the properties are set, because the endpoints need its port.
		_standin = CloudStandIn.start(0);
		System.setProperty("wpicore.workspace", _dir.toString());
		System.setProperty("wpi.azure.login.endpoint", "http://127.0.0.1:" + _standin.getPort());
		System.setProperty("wpi.azure.management.endpoint", "http://127.0.0.1:" + _standin.getPort());
	}

	@AfterEach
	void stopStandIn() {
		// Every property set in setup is cleared, so later tests see the default endpoints and
		// workspace.
		System.clearProperty("wpi.azure.login.endpoint");
		System.clearProperty("wpi.azure.management.endpoint");
		System.clearProperty("wpicore.workspace");
		_standin.stop();
	}

	@Test
	void theSubscriptionAndItsRegionAreChecked() throws Exception {
		AzureResourceManagerOperations azure = AwsServiceFactory.createAzureResourceManagerOperations(
			new AzureServicePrincipalCredentials("contoso.example", "client", "made-up secret", "8f4c1d2e-0b5a-4c3e-9d7f-1a2b3c4d5e6f"));

		assertTrue(azure.subscriptionAccessible());
		assertTrue(azure.regionEnabled("westeurope"));
		// A region name that the server does not list is reported as not enabled rather than
		// throwing.
		assertFalse(azure.regionEnabled("atlantis"));
	}

	@Test
	void anUnknownSubscriptionOrMissingSecretIsRefused() throws Exception {
		AzureResourceManagerOperations unknown = AwsServiceFactory.createAzureResourceManagerOperations(
			new AzureServicePrincipalCredentials("contoso.example", "client", "made-up secret", "no-such-subscription"));
		AzureResourceManagerOperations no_secret = AwsServiceFactory.createAzureResourceManagerOperations(
			new AzureServicePrincipalCredentials("contoso.example", "client", "", "8f4c1d2e-0b5a-4c3e-9d7f-1a2b3c4d5e6f"));

		assertFalse(unknown.subscriptionAccessible());
		// For an unknown subscription, subscriptionAccessible answers false, while regionEnabled
		// throws with a message that starts with the error code SubscriptionNotFound.
		assertTrue(assertThrows(Exception.class, () -> unknown.regionEnabled("eastus")).getMessage().startsWith("SubscriptionNotFound"));
		// An empty secret makes even the subscription check throw instead of returning false.
		assertThrows(Exception.class, () -> no_secret.subscriptionAccessible());
	}

	private CloudStandIn _standin;
}
