package com.webperfcenter.trainer.model.engines;

public class CloudMachineLaunchRecipeProviders {
}
