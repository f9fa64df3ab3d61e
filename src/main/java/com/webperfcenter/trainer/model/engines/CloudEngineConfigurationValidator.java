package com.webperfcenter.trainer.model.engines;

public class CloudEngineConfigurationValidator {
}
