package com.webperfcenter.trainer.model.engines;

public abstract class EngineAssignmentCompletionSequencer {
}
