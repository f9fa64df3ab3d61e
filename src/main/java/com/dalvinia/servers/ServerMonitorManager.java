package com.dalvinia.servers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.webperfcenter.trainer.controller.LoadtestController;

/**
 * The running side of the server monitors: which configurations have a running monitor, and the
 * live metric service their samples go to. The running monitors follow each load test: they report
 * into its result from its start to its stop.
 */
public class ServerMonitorManager implements LoadtestController.LoadTestLifecycleListener {

	ServerMonitorManager(ServerMonitorConfigurationManager configurations) {
		_configurations = configurations;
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
		return getActiveConfigurations().indexOf(config);
	}

	public void addListener(ServerMonitorListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeListener(ServerMonitorListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * Makes the test's live service the active one (unless the controller already did) and moves
	 * the running monitors into the test's result.
	 */
	@Override
	public void testStarting(LoadtestController controller) {
		LoadtestResult result = controller.getTestResult();
		if (result == null)
			return;
		if (LiveMetricService.getActiveInstance().getTest() != result) {
			_test_service = new TestCollectionLiveService(result);
			_test_service.activate();
		}
		for (ServerMonitorConfiguration config : getActiveConfigurations())
			config.getMonitor().beginTest(result, controller.getStartTime());
		fireActiveServiceChanged();
	}

	/** Ends the monitors' part in the test and returns them to the background service. */
	@Override
	public void testStopping(LoadtestController controller) {
		LoadtestResult result = controller.getTestResult();
		if (result == null)
			return;
		TestCollectionLiveService service = _test_service;
		_test_service = null;
		if (service != null)
			service.deactivate();
		for (ServerMonitorConfiguration config : getActiveConfigurations())
			config.getMonitor().endTest(result);
		fireActiveServiceChanged();
	}

	void fireSampleDefinitionChanged(ServerMonitor monitor) {
		for (ServerMonitorListener listener : _listeners)
			listener.sampleDefinitionChangeReceived(monitor);
	}

	private void fireActiveServiceChanged() {
		for (ServerMonitorListener listener : _listeners)
			listener.activeServiceChanged(this);
	}

	private final ServerMonitorConfigurationManager _configurations;
	private final CopyOnWriteArrayList<ServerMonitorListener> _listeners = new CopyOnWriteArrayList<ServerMonitorListener>();
	private volatile TestCollectionLiveService _test_service;
}
