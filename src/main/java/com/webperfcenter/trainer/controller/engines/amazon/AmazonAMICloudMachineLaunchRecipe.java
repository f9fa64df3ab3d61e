package com.webperfcenter.trainer.controller.engines.amazon;

import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * An engine launched from an Amazon machine image (AMI).
 */
public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe {

	/** A new recipe of the account with the given internal id. */
	public AmazonAMICloudMachineLaunchRecipe(String account_id) {
		super(account_id);
	}
}
