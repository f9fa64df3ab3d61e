package com.webperfcenter.trainer.model.tcloops;

public class FixedIterationLoopCondition implements LoopExitCondition {
}
