/*
 * Receives each progress notice: the step running, then the one coming.
 */
package com.webperfcenter.trainer.model.testplan;

public interface ILiveTestPlanListener {

	public enum EventType {
		STEP_IN_PROGRESS,
		STEP_UPCOMMING
	}

	void testPlanStepProgress(EventType type, IHumanReadableTestPlanStep step);
}
