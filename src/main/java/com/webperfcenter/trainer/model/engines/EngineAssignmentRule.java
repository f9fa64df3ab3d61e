package com.webperfcenter.trainer.model.engines;

import java.io.Serializable;

/** One decision of an engine assignment: which engines a load test uses. */
public interface EngineAssignmentRule extends Serializable {
}
