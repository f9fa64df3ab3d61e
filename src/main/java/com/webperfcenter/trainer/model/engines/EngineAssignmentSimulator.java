package com.webperfcenter.trainer.model.engines;

public class EngineAssignmentSimulator {
}
