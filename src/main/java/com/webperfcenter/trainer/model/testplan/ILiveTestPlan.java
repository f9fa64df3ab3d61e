package com.webperfcenter.trainer.model.testplan;

/** The test plan of a running load test. */
public interface ILiveTestPlan {

	/** The milliseconds the plan is paused for, 0 when it runs. */
	long getPaused();

	/** Pauses the plan for the milliseconds given; 0 resumes it. */
	void setPaused(long milliseconds);
}
