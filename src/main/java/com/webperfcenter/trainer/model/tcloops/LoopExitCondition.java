package com.webperfcenter.trainer.model.tcloops;

public interface LoopExitCondition extends java.io.Serializable {
}
