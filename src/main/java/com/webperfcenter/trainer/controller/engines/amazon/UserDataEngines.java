/*
 * Builds the two recipes every Amazon account is offered, each marked with a testcase type and
 * given a display name and an instance type. Each also carries the engine version from system
 * properties. The class also names the image filter that finds their base image.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.cloud.abstraction.Ec2Operations.ImageFilter;
import com.dalvinia.trainer.model.TestcaseType;
import com.webperfcenter.trainer.model.SystemProperties;

/**
 * The engine images every Amazon account can launch, with the engine installed from the machine's
 * user data at start: a stock Debian image (the newest of the region, found at launch) of an instance
 * type that suits the kind of testcase, running this controller's engine version.
 */
public class UserDataEngines {

	private UserDataEngines() {
	}

	public static List<AmazonAMICloudMachineLaunchRecipe> getUserDataEngines(AmazonConfiguration account) {
		// A new list on each call, HTTP first and real-browser second; the caller may change it.
		List<AmazonAMICloudMachineLaunchRecipe> recipes = new ArrayList<AmazonAMICloudMachineLaunchRecipe>();
		recipes.add(create(account, TestcaseType.HTTP, "HTTP engine (Debian 12)", "c5.large"));
		recipes.add(create(account, TestcaseType.REAL_BROWSER, "Real-browser engine (Debian 12)", "c5.2xlarge"));
		return recipes;
	}

	private static AmazonAMICloudMachineLaunchRecipe create(AmazonConfiguration account, TestcaseType type, String name, String instance_type) {
		// The testcase-type constructor makes a recipe offered to every account, tied here to this
		// account's internal id.
		AmazonAMICloudMachineLaunchRecipe recipe = new AmazonAMICloudMachineLaunchRecipe(account.getInternalId(), type);
		recipe.setName(name);
		recipe.setInstanceType(instance_type);
		// Read when the list is built, so each recipe carries the engine version this controller
		// runs.
		recipe.setSoftwareVersion(SystemProperties.getInstance().getEngineVersion());
		return recipe;
	}

	/** The stock images the user-data engines start from: Debian 12 for x86-64, published by Debian. */
	public static final ImageFilter BASE_IMAGES = new ImageFilter("136693071363", "debian-12-amd64-*");
}
