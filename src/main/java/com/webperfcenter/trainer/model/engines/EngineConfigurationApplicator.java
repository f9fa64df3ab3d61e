package com.webperfcenter.trainer.model.engines;

public class EngineConfigurationApplicator {
}
