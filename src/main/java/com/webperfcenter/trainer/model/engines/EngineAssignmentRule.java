package com.webperfcenter.trainer.model.engines;

public interface EngineAssignmentRule extends java.io.Serializable {
}
