/*
 * Checks how Amazon, Azure and monitoring account configurations are written to one properties
 * file and read back, and how deleting and saving again change that file. It also checks how a
 * cloned account gets a new id and an unused name, and which Azure credentials count as complete.
 * Each file test writes into a new temporary directory, so it always starts without the file.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonRegion;
import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudAccountConfigurationTest
{
	@TempDir
	Path _dir;

	@Test
	void savedAccountsReadBackAndDeletedOnesAreGone() throws Exception
	{
		File file = _dir.resolve("cloudaccounts.properties").toFile();
		AmazonConfiguration amazon = new AmazonConfiguration("AKIDEXAMPLE", "secret", AmazonRegion.EU_WEST_1);
		amazon.setName("Load engines");
		amazon.setSubnetId("subnet-1");
		MonitoringAccountConfiguration monitoring = new MonitoringAccountConfiguration();
		monitoring.setName("Watch");
		monitoring.setRegions(List.of("us-east-1", "eu-west-1"));
		AzureConfiguration azure = new AzureConfiguration();
		azure.setName("Azure");
		// All three accounts go to the same file, and readConfigurations returns the ones left in
		// the order they were saved.
		CloudAccountConfiguration.saveConfigurations(file, List.of(amazon, monitoring, azure));

		// Only the Azure account is removed; the other two must survive the rewrite.
		CloudAccountConfiguration.deleteConfigurations(file, List.of(azure));
		List<CloudAccountConfiguration> read = CloudAccountConfiguration.readConfigurations(file);

		assertEquals(2, read.size());
		AmazonConfiguration amazon_read = (AmazonConfiguration) read.get(0);
		assertEquals(amazon.getInternalId(), amazon_read.getInternalId());
		assertEquals(AmazonRegion.EU_WEST_1, amazon_read.getRegion());
		assertEquals("subnet-1", amazon_read.getSubnetId());
		assertEquals("secret", amazon_read.getSecretKey());
		// The secret key reads back intact, yet the raw file never holds it as plain text after an
		// equals sign, so it must be stored in another form.
		assertFalse(new String(java.nio.file.Files.readAllBytes(file.toPath())).contains("=secret"));
		assertEquals(List.of("us-east-1", "eu-west-1"), ((MonitoringAccountConfiguration) read.get(1)).getRegions());
	}

	@Test
	void savingAnAccountAgainReplacesItsStoredState() throws Exception
	{
		File file = _dir.resolve("cloudaccounts.properties").toFile();
		AmazonConfiguration amazon = new AmazonConfiguration("AKIDEXAMPLE", "secret", AmazonRegion.US_EAST_1);
		amazon.setVpcId("vpc-1");
		CloudAccountConfiguration.saveConfigurations(file, List.of(amazon));
		// Saving the same account a second time, with a field cleared, must overwrite its earlier
		// entry rather than merge with it.
		amazon.setVpcId(null);
		CloudAccountConfiguration.saveConfigurations(file, List.of(amazon));

		List<CloudAccountConfiguration> read = CloudAccountConfiguration.readConfigurations(file);

		assertEquals(1, read.size());
		// One account only, and the cleared VPC id reads back as an empty string, not as null.
		assertEquals("", ((AmazonConfiguration) read.get(0)).getVpcId());
	}

	@Test
	void aDifferentiatedCopyGetsItsOwnIdAndAFreeName()
	{
		AmazonConfiguration original = new AmazonConfiguration();
		original.setName("Engines");
		AmazonConfiguration second = new AmazonConfiguration();
		second.setName("Engines (2)");

		CloudAccountConfiguration copy = original.clone();
		// differentiate is given every existing account, so it skips both Engines and Engines (2)
		// and takes the first free suffix, 3.
		copy.differentiate(List.of(original, second));

		assertNotEquals(original.getInternalId(), copy.getInternalId());
		assertEquals("Engines (3)", copy.getName());
		assertEquals("Engines", original.getName());
	}

	@Test
	void azureCredentialsNeedEveryField()
	{
		assertTrue(AzureConfiguration.hasRequiredCredentials("a", "tenant", "client", "secret", "subscription"));
		// A client id of a single space counts as missing.
		assertFalse(AzureConfiguration.hasRequiredCredentials("a", "tenant", " ", "secret", "subscription"));
	}
}
