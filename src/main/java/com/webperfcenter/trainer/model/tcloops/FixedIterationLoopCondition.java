/*
 * Loop exit condition holding a fixed count of iterations; the count is stored as given, without
 * checks, and never changes.
 */
package com.webperfcenter.trainer.model.tcloops;

/** The loop runs a fixed number of times. */
public class FixedIterationLoopCondition implements LoopExitCondition {

	private static final long serialVersionUID = 1L;

	public FixedIterationLoopCondition(int iterations) {
		_iterations = iterations;
	}

	public int getLoopIterations() {
		return _iterations;
	}

	private final int _iterations;
}
