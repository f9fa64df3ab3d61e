package com.webperfcenter.trainer.model.engines;

public class ManualEngineRule implements EngineAssignmentRule {
}
