package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

/**
 * Holds the shared set of load-test UI listeners, and turns controller process events into
 * listener calls through DISPATCH_LISTENER.
 */
public class LoadTestUIEventNotificationListeners {

	/**
	 * A null listener is rejected here, at registration, rather than when an event is dispatched.
	 */
	public static void addListener(LoadTestUIEventNotificationListener listener) {
		if (listener == null)
			throw new NullPointerException("listener");

		LISTENER_MANAGER.addTarget(listener);
	}

	public static void initializeDefaultListeners() {
		addListener(new VUOutOfDataListener());
		addListener(new FatalErrorListener());
		addListener(new AutoSaveListener());
		addListener(EngineCapacityNotificationListener.getInstance());
		addListener(EngineFailureListener.getInstance());
		addListener(ServerAgentFailureListener.createSingletonListener());

		ControllerErrorListener.initialize();
	}

	private static final MethodDispatcher LISTENER_MANAGER = new ConcurrentMethodDispatcher(LoadTestUIEventNotificationListener.class);
	static final LoadTestUIEventNotificationListener DISPATCH_LISTENER = (LoadTestUIEventNotificationListener) MethodDispatcher.getImplementation(LISTENER_MANAGER);

	// Singleton access /make sure/ that the listener is installed on the controller
	static {
		// Runs once, when the class is loaded, so the controller listener is installed before any
		// static method of this class returns.
		LoadtestController.getInstance().addListener(new iProcessListener() {

			@Override
			public void update(ProcessEvent event) {
				int type = event.getType();
				// The last type starts at 2, so a stop before any start is ignored, and repeats of
				// one type dispatch only once.
				if(type == _last_event_type) return;

				switch (type) {
				case 0: {
					DISPATCH_LISTENER.testStarting(LoadtestController.getInstance().getTestResult());
				}break;
				case 1: {
					DISPATCH_LISTENER.testStarted(LoadtestController.getInstance().getTestResult());
				}break;
				case 2: {
					// Stop events below 100 percent report progress; only the finished stop is
					// dispatched.
					if(event.getPercentFinished() < 100) return;
					DISPATCH_LISTENER.testStopped(LoadtestController.getInstance().getTestResult());
				}break;
				// the last event type is also updated after a finished stop
				default: return;
				}

				// Only types 0, 1 and 2 reach this point.
				_last_event_type = type;
			}

			// Type of the last dispatched event, repeated events of the same type are skipped
			private int _last_event_type = 2;
		});
	}
}
