package com.webperfcenter.trainer.model.engines;

public class EngineAssignmentConfiguration implements java.io.Serializable {
}
