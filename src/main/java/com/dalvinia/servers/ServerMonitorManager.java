/*
 * Connects the running monitors to the load-test lifecycle. It registers with LoadtestController
 * on creation, then moves every active monitor into the test result at start and back to the
 * background at stop. It also tells its listeners when the active live metric service or a
 * monitor's definition changes.
 */
package com.dalvinia.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.webperfcenter.trainer.controller.LoadtestController;

/**
 * The running side of the server monitors: which configurations have a running monitor, and the
 * live metric service their samples go to. The running monitors follow each load test: they report
 * into its result from its start to its stop.
 */
public class ServerMonitorManager implements LoadtestController.LoadTestLifecycleListener {

	ServerMonitorManager(ServerMonitorConfigurationManager configurations) {
		_configurations = configurations;
		// Registration happens in the constructor, which runs once for the shared configuration
		// manager's field.
		LoadtestController.addLifecycleListener(this);
	}

	/** The live metric service the monitors report to: the running test's, or the background one. */
	public LiveMetricService getActiveService() {
		return LiveMetricService.getActiveInstance();
	}

	/** The enabled configurations whose monitor is running, in the order they were configured. */
	public List<ServerMonitorConfiguration> getActiveConfigurations() {
		List<ServerMonitorConfiguration> active = new ArrayList<ServerMonitorConfiguration>();
		for (ServerMonitorConfiguration config : _configurations.getConfigurations())
			if (config.isEnabled() && config.getMonitor() != null)
				active.add(config);
		return active;
	}

	/** The index of the configuration among the active ones, or -1 when its monitor is not running. */
	public int lookupActiveHostIndexFor(ServerMonitorConfiguration config) {
		// indexOf matches by equals, so an equal configuration finds the same index.
		return getActiveConfigurations().indexOf(config);
	}

	public void addListener(ServerMonitorListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeListener(ServerMonitorListener listener) {
		_listeners.remove(listener);
	}

	/** Moves the running monitors into the result of the test that starts. */
	@Override
	public void testStarting(LoadtestController controller) {
		LoadtestResult result = controller.getTestResult();
		// Without a result there is nothing to report into, so monitors stay where they are.
		if (result == null)
			return;
		for (ServerMonitorConfiguration config : getActiveConfigurations())
			config.getMonitor().beginTest(result, controller.getStartTime());
		// Checked after the monitors have moved, so listeners hear of the service switch once.
		checkActiveService();
	}

	/**
	 * Ends the monitors' part in the test; they return to the background service. The configurations'
	 * listeners are told, so that the agents' logs of the test are looked for.
	 */
	@Override
	public void testStopping(LoadtestController controller) {
		LoadtestResult result = controller.getTestResult();
		if (result == null)
			return;
		for (ServerMonitorConfiguration config : getActiveConfigurations()) {
			config.getMonitor().endTest(result);
			ServerMonitorConfigurationManager.INSTANCE.fireConfigurationStateChanged(config);
		}
		checkActiveService();
	}

	/**
	 * Tells the listeners when another live service (the test's, or the background one) became the
	 * active one since the last check; the monitors check at each sample.
	 */
	void checkActiveService() {
		LiveMetricService active = LiveMetricService.getActiveInstance();
		// Compared by identity; the field starts null, so the first check always notifies.
		if (active == _active_service)
			return;
		_active_service = active;
		for (ServerMonitorListener listener : _listeners)
			listener.activeServiceChanged(this);
	}

	/**
	 * Called from report each time a monitor makes a new definition, on the monitor's or caller's
	 * thread.
	 */
	void fireSampleDefinitionChanged(ServerMonitor monitor) {
		for (ServerMonitorListener listener : _listeners)
			listener.sampleDefinitionChangeReceived(monitor);
	}

	private final ServerMonitorConfigurationManager _configurations;
	private final CopyOnWriteArrayList<ServerMonitorListener> _listeners = new CopyOnWriteArrayList<ServerMonitorListener>();
	private volatile LiveMetricService _active_service;
}
