package com.webperfcenter.trainer.controller.engines.amazon;

import java.util.List;

/**
 * The engine images every Amazon account can launch, with the engine installed from the machine's
 * user data at start.
 * The images are published by the engine's builder, which is not part of this build:
 * getUserDataEngines throws UnsupportedOperationException (left to the issue that adds the cloud
 * engines).
 */
public class UserDataEngines {

	private UserDataEngines() {
	}

	public static List<AmazonAMICloudMachineLaunchRecipe> getUserDataEngines(AmazonConfiguration account) {
		throw new UnsupportedOperationException("The engine images of region " + account.getRegion().getName()
			+ " are published with the cloud engines, which this build does not hold");
	}
}
