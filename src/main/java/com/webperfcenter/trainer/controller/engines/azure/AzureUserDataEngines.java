/*
 * Builds the shared Azure engine recipes from a name alone. The name selects the testcase type and
 * the VM size, and every recipe uses the same Debian marketplace image and the engine version from
 * the system properties. The class has only static members.
 */
package com.webperfcenter.trainer.controller.engines.azure;

import com.dalvinia.trainer.model.TestcaseType;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The engine images every Azure subscription can launch, with the engine installed from the
 * machine's custom data at start: Debian 12 from the Azure marketplace, of a size by name.
 */
public class AzureUserDataEngines {

	private AzureUserDataEngines() {
	}

	/**
	 * @param name azure-(http|browser)-engine-(medium|large)
	 * @throws IllegalArgumentException for another name
	 */
	public static AzureMachineLaunchRecipe getAzureUserDataEngine(String name) {
		// The name must split into exactly four parts at hyphens, with "azure" first and "engine"
		// third. For example, "azure-browser-engine-medium" gives REAL_BROWSER with
		// Standard_D2s_v3.
		String[] parts = name.split("-");
		TestcaseType type = parts.length != 4 || !"azure".equals(parts[0]) || !"engine".equals(parts[2]) ? null
			: "http".equals(parts[1]) ? TestcaseType.HTTP : "browser".equals(parts[1]) ? TestcaseType.REAL_BROWSER : null;
		// A null type makes the size null too, so one size check rejects every bad name, whether
		// it has a wrong prefix, type or size.
		String size = type == null ? null : "medium".equals(parts[3]) ? "Standard_D2s_v3" : "large".equals(parts[3]) ? "Standard_D8s_v3" : null;
		if (size == null)
			throw new IllegalArgumentException("No Azure engine image is named " + name);
		// The null account id uses the testcase-type constructor, which makes the recipe one
		// offered to every account.
		AzureMachineLaunchRecipe recipe = new AzureMachineLaunchRecipe(null, type);
		recipe.setName(name);
		recipe.setId(DEBIAN_12);
		recipe.setInstanceType(size);
		// The version is read when the recipe is built, not stored in the name.
		recipe.setSoftwareVersion(SystemProperties.getInstance().getEngineVersion());
		return recipe;
	}

	/** The marketplace image: publisher:offer:sku:version. */
	private static final String DEBIAN_12 = "Debian:debian-12:12:latest";
}
