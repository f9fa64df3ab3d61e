/*
 * Adapts a recipe known in advance to the provider interface that launchers ask for a recipe
 * through.
 */
package com.webperfcenter.trainer.model.engines;

import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;

/** Makes the recipe providers that cloud engine launchers take. */
public class CloudMachineLaunchRecipeProviders {

	/** Gives the recipe of the engines launched. */
	public interface RecipeProvider {
		CloudMachineLaunchRecipe getRecipe();
	}

	public static RecipeProvider createFromCloudMachineLaunchRecipe(final CloudMachineLaunchRecipe recipe) {
		return new RecipeProvider() {
			@Override
			public CloudMachineLaunchRecipe getRecipe() {
				return recipe;
			}

			@Override
			public String toString() {
				// toString shows the captured recipe's name instead of the default object text.
				return recipe.getName();
			}
		};
	}
}
