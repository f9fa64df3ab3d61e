/*
 * Read-only view of a plan step; it covers the milliseconds from its start up to its start plus
 * its duration.
 */
package com.webperfcenter.trainer.model.testplan;

/** One step of a running test plan as it is shown: a user level held for a time. */
public interface IHumanReadableTestPlanStep {

	String getName();

	/** Milliseconds from the start of the test. */
	long getStartTimeMillis();

	long getDurationMillis();

	long getUserLevel();

	boolean isPaused();
}
