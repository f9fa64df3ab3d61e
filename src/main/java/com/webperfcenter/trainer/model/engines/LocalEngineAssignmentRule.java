package com.webperfcenter.trainer.model.engines;

public class LocalEngineAssignmentRule implements EngineAssignmentRule {
}
