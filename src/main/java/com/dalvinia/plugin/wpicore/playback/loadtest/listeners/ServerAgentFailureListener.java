/*
 * Keeps watch over a single load test and warns the user once if a monitored server configuration
 * becomes disabled during it. A fresh instance is made for each test by prepareListenerForNewTest
 * and registered both with the load-test controller and with the server monitor configuration
 * manager. The two atomic fields are shared by both callbacks: update records the latest process
 * event type, and configurationStateChanged reads it to choose the message key. After one warning,
 * or once the test stops or another event type arrives, destroy unregisters the instance from both
 * sources.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Listens to starting/ended load-test events
 */
public class ServerAgentFailureListener implements ServerMonitorConfigurationListener, iProcessListener {

	private ServerAgentFailureListener() {
		// private since needs to only be constructed by the prepare call
	}

	@Override
	public void configurationAdded(ServerMonitorConfiguration config) {
		// Do nothing
	}

	@Override
	public void configurationRemoved(ServerMonitorConfiguration config) {
		// Do nothing
	}

	/**
	 * A server configuration has failed, alert the user that the test should be stopped
	 */
	@Override
	public void configurationStateChanged(ServerMonitorConfiguration config) {
		if (config == null) return;

		// compareAndSet lets only the first disabled-config notice since the last state change
		// through, so concurrent notifications produce at most one dialog.
		if(!config.isEnabled() && _warned.compareAndSet(false, true)) {
			final String key;
			// Type 2 is the stop event, so the key depends on whether the last event seen was a
			// stop or a start event.
			if(_last_state.get() == 2) {
				key = "message_no_log";
			}
			else {
				key = "message_not_testing";
			}

			// The dialog is built asynchronously in the active workbench window, while destroy
			// below runs at once on the calling thread.
			WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask() {

				@Override
				public void run(IWorkbenchWindow window) {
					MessageDialog.openError(
							window.getShell(),
							TextFactory.getText("ServerAgentFailure.title"),
							TextFactory.getText("ServerAgentFailure." + key));
				}
			});

			destroy();
		}
	}

	/**
	 * Simply detect the active/recording process states and watch for a config failure
	 */
	@Override
	public void update(ProcessEvent event) {
		// getAndSet records the new type and returns the old one; a change of event type clears
		// the warning flag.
		if(_last_state.getAndSet(event.getType()) != event.getType())
			_warned.set(false);

		switch (event.getType()) {
		case 0:
		case 1: break;
		// A stop event still in progress (for example 40% finished) keeps the listener. At 100% it
		// falls through into default and is removed, as are any types other than 0, 1 and 2.
		case 2: {
			if(event.getPercentFinished() < 100) break;
		}
		default : {
			destroy(); // If we are not actively testing we remove the listener
		}
		}
	}

	private void destroy() {
		LoadtestController.getInstance().removeListener(this);
		ServerMonitorConfigurationManager.INSTANCE.removeListener(this);
	}

	private final AtomicBoolean _warned = new AtomicBoolean(false);
	private final AtomicInteger _last_state = new AtomicInteger(0);

	/**
	 * Called from testStarting through the singleton listener, so each test gets its own instance
	 * with _last_state 0 and _warned false.
	 */
	public static void prepareListenerForNewTest() {
		ServerAgentFailureListener listener = new ServerAgentFailureListener();
		LoadtestController.getInstance().addListener(listener);
		ServerMonitorConfigurationManager.INSTANCE.addListener(listener);
	}

	public static LoadTestUIEventNotificationListener createSingletonListener() {
		return new LoadTestUIEventNotificationListener(){

			@Override
			public void testStopped(LoadtestResult result) {
				// DO nothing
			}

			@Override
			public void testStarting(LoadtestResult result) {
				prepareListenerForNewTest();
			}

			@Override
			public void testStarted(LoadtestResult result) {
				// Do nothing
			}

		};
	}

}
