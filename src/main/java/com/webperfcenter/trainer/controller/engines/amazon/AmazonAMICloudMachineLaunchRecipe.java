/*
 * A launch recipe for an Amazon machine image, made either for one account or, with a testcase
 * type, as a recipe offered to every account; all state comes from CloudMachineLaunchRecipe.
 */
package com.webperfcenter.trainer.controller.engines.amazon;

import com.dalvinia.trainer.model.TestcaseType;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * An engine launched from an Amazon machine image (AMI).
 */
public class AmazonAMICloudMachineLaunchRecipe extends CloudMachineLaunchRecipe {

	/** A new recipe of the account with the given internal id. */
	public AmazonAMICloudMachineLaunchRecipe(String account_id) {
		super(account_id);
	}

	/** A recipe the product offers to every account, for testcases of the type. */
	public AmazonAMICloudMachineLaunchRecipe(String account_id, TestcaseType testcase_type) {
		super(account_id, testcase_type);
	}
}
