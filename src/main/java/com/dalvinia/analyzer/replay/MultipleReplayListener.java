/*
 * Receives a multiple replay's events in order, all on the run's thread: started once with the
 * total, then a start and a finish for each testcase, then finished once.
 */
package com.dalvinia.analyzer.replay;

/**
 * Follows a {@link MultipleReplayController} run.
 */
public interface MultipleReplayListener {

	void multipleReplayStarted(int items_total);

	void multipleReplayProgressStart(String testcase_name);

	void multipleReplayProgressFinish(int items_completed, int items_total, int failures);

	/**
	 * @param aborted true when the run was cancelled or stopped by the exception
	 * @param exception what stopped the run, or null
	 */
	void multipleReplayFinished(int items_completed, boolean aborted, Exception exception);
}
