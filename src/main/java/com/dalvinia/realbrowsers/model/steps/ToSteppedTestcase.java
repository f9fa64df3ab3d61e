/*
 * Lets code get a testcase and its root step from anything that stands for it; SteppedTestcase
 * does this by returning itself and its root.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

/** Anything that stands for a stepped testcase. */
public interface ToSteppedTestcase {

	SteppedTestcase toSteppedTestcase();

	/** @return the root step of the testcase */
	Step toStep();
}
