/*
 * Stateless loop exit condition kept as a single instance: the constructor is private and
 * readResolve swaps any deserialized copy for INSTANCE.
 */
package com.webperfcenter.trainer.model.tcloops;

/** The loop runs until the load test ends. */
public class LoopForTestDurationCondition implements LoopExitCondition {

	private static final long serialVersionUID = 1L;

	public static final LoopForTestDurationCondition INSTANCE = new LoopForTestDurationCondition();

	private LoopForTestDurationCondition() {
	}

	private Object readResolve() {
		return INSTANCE;
	}
}
