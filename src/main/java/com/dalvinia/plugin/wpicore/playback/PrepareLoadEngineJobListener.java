package com.dalvinia.plugin.wpicore.playback;

import com.dalvinia.util.progress.ConcurrentStepProgressListener;

/**
 * Callbacks run once per attempt; is_retrying is true when a failure of that attempt will be
 * retried.
 */
public interface PrepareLoadEngineJobListener {
	/**
	 * Notification that the launch of cloud engines begins.
	 * @return null or a ConcurrentStepProgressListener that receives the progress of the launch.
	 */
	public ConcurrentStepProgressListener beginCloudLaunch(String message, int task_count, boolean is_retrying);
	/**
	 * Notification that the connections to the load engines begin.
	 * @return null or a ConcurrentStepProgressListener that receives the progress of the connections.
	 */
	public ConcurrentStepProgressListener beginEngineConnections(String message, int task_count, boolean is_retrying);
}
