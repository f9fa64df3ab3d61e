/*
 * Turns the application's current state into the matching stop call. doStop reads the state from
 * the AppStateMonitor singleton and hands off to one of three static stoppers. Each stopper
 * fetches its own singleton and acts only if that activity is still running, so calling a stopper
 * when nothing runs does nothing.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.recorder.Recorder;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;

/**
 * Stops the running activity: a recording (through the proxy or in a real browser), a replay or a
 * load test. Each stop does nothing when its activity is not running.
 */
public class StopAction
{
	/**
	 * Stops whatever the application is doing, as told by its state.
	 */
	public static void doStop()
	{
		AppState state = AppStateMonitor.getInstance().getState();
		// With no state known there is nothing to stop.
		if (state == null)
			return;
		switch (state)
		{
		case RECORDING:
			stopRecording();
			break;
		case REPLAYING:
		case REPLAYING_PAUSED:
		case REPLAYING_THINKING:
			stopReplaying();
			break;
		case LOADTEST_INITIALIZING:
		case LOADTESTING:
			stopLoadTest();
			break;
		// Any state not listed above, such as idle, leads to no action.
		default:
			break;
		}
	}

	/**
	 * Ends the recording; the recorder tells its listeners that it stopped.
	 */
	public static void stopRecording()
	{
		Recorder recorder = Recorder.getInstance();
		if (recorder.getRecording())
			recorder.setRecording(false);
		// The proxy recorder and the real-browser recorder are checked separately, so whichever is
		// recording is stopped, and both are stopped if both are recording.
		RealBrowserRecorder browser_recorder = RealBrowserRecorder.getInstance();
		if (browser_recorder.getRecording())
			browser_recorder.stopRecording();
	}

	/**
	 * Ends the replay after the current request.
	 */
	public static void stopReplaying()
	{
		Replayer replayer = Replayer.getInstance();
		if (!replayer.isStopped())
			replayer.requestStop();
	}

	/**
	 * Ends the load test in an orderly way: the users finish and the result is completed.
	 */
	public static void stopLoadTest()
	{
		LoadtestController controller = LoadtestController.getInstance();
		if (controller.isActive())
			controller.endTest();
	}

	/**
	 * Private constructor: the class has only static members and is never instantiated.
	 */
	private StopAction()
	{
	}
}
