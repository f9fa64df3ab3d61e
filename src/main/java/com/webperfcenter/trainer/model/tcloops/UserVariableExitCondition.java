package com.webperfcenter.trainer.model.tcloops;

public class UserVariableExitCondition implements LoopExitCondition {
}
