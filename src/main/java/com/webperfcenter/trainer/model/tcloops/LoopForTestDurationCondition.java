package com.webperfcenter.trainer.model.tcloops;

public class LoopForTestDurationCondition implements LoopExitCondition {
	public static final LoopForTestDurationCondition INSTANCE = new LoopForTestDurationCondition();
}
