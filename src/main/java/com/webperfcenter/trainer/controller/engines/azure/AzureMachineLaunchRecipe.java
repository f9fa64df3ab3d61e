/*
 * A launch recipe for an Azure engine. It either belongs to one account or, when created with a
 * testcase type, is shared by all accounts.
 */
package com.webperfcenter.trainer.controller.engines.azure;

import com.dalvinia.trainer.model.TestcaseType;
import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;

/**
 * An engine launched in Azure from a virtual machine image.
 */
public class AzureMachineLaunchRecipe extends CloudMachineLaunchRecipe {

	/**
	 * A recipe tied to the account with this id.
	 */
	public AzureMachineLaunchRecipe(String account_id) {
		super(account_id);
	}

	/** A recipe the product offers to every account, for testcases of the type. */
	public AzureMachineLaunchRecipe(String account_id, TestcaseType testcase_type) {
		super(account_id, testcase_type);
	}
}
