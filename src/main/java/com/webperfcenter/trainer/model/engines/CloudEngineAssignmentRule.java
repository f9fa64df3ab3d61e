package com.webperfcenter.trainer.model.engines;

public class CloudEngineAssignmentRule implements EngineAssignmentRule {
}
