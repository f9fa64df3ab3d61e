package com.webperfcenter.trainer.controller.engines.azure;

/**
 * The engine images every Azure subscription can launch.
 * The images are published with the cloud engines, which are not part of this build:
 * getAzureUserDataEngine throws UnsupportedOperationException (left to the issue that adds the cloud
 * engines).
 */
public class AzureUserDataEngines {

	private AzureUserDataEngines() {
	}

	public static AzureMachineLaunchRecipe getAzureUserDataEngine(String name) {
		throw new UnsupportedOperationException("The Azure engine image " + name
			+ " is published with the cloud engines, which this build does not hold");
	}
}
