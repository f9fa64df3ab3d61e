package com.webperfcenter.trainer.model.tcloops;

import java.io.Serializable;

/**
 * When a virtual user stops repeating the loop of a testcase (from the restart page to the run-to
 * page). The conditions are settings of the testcase; the replay evaluates them.
 */
public interface LoopExitCondition extends Serializable {
}
