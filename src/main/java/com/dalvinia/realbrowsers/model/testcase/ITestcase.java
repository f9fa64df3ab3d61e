/*
 * Declares what both kinds of testcase share: a name, a page count, whether the last replay
 * succeeded, and a default duration goal.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.datamodel.goals.DurationGoal;

/** A testcase of either kind: recorded HTTP transactions or browser steps. */
public interface ITestcase {

	String getName();

	/** @return the pages (for browser testcases, the steps) of the testcase */
	int getNumberPages();

	boolean lastReplayIsSuccessful();

	DurationGoal getDefaultDurationGoal();

	void setDefaultDurationGoal(DurationGoal goal);
}
