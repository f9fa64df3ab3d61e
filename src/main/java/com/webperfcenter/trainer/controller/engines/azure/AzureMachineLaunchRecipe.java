package com.webperfcenter.trainer.controller.engines.azure;

import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * An engine launched in Azure from a virtual machine image.
 */
public class AzureMachineLaunchRecipe extends CloudMachineLaunchRecipe {

	public AzureMachineLaunchRecipe(String account_id) {
		super(account_id);
	}
}
