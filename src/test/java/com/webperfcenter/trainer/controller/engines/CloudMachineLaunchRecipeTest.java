/*
 * Checks that custom Amazon machine images saved as launch recipes are stored in the temporary
 * workspace. Deleting one recipe removes only that one, and reading returns just the recipes whose
 * owner id matches the account asked for.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.dalvinia.util.Version;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudMachineLaunchRecipeTest
{
	@TempDir
	Path _dir;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		// The recipe store takes no file, so setting the workspace keeps what it saves inside the
		// temporary directory.
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		System.clearProperty("wpicore.workspace");
	}

	@Test
	void theImagesAddedToAnAccountAreReadBackForThatAccountOnly() throws Exception
	{
		AmazonConfiguration account = new AmazonConfiguration();
		AmazonConfiguration other = new AmazonConfiguration();
		// The recipe is tied to its account through the account's internal id, given at
		// construction.
		AmazonAMICloudMachineLaunchRecipe image = new AmazonAMICloudMachineLaunchRecipe(account.getInternalId());
		image.setName("Engine 9");
		image.setId("ami-0123");
		image.setInstanceType("c5.large");
		image.setSoftwareVersion(new Version("9.1"));
		AmazonAMICloudMachineLaunchRecipe dropped = new AmazonAMICloudMachineLaunchRecipe(account.getInternalId());
		dropped.setId("ami-old");
		// Both recipes are saved first, so the delete must find and remove one stored entry among
		// several.
		CloudMachineLaunchRecipe.saveCustomCloudLaunchRecipes(List.of(image, dropped));

		CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes(List.of(dropped));
		List<AmazonAMICloudMachineLaunchRecipe> read = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(account);

		assertEquals(1, read.size());
		assertEquals("ami-0123", read.get(0).getId());
		assertEquals("c5.large", read.get(0).getInstanceType());
		assertEquals("9.1", read.get(0).getSoftwareVersion().toString());
		// A second account has its own internal id and sees none of the first account's images.
		assertTrue(CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(other).isEmpty());
	}
}
