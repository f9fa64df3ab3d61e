/*
 * Runs one server's sampling: start checks that the server answers, picks the result to report
 * into and starts a daemon thread that polls once per sample period. Each report call adds a fresh
 * ServerMetricDefinition to a result and makes it current. This happens when a test begins, when
 * it ends and when the basic/advanced mode changes. poll measures, rounds the time onto the period
 * grid and schedules the sample for the result's set and for the active live service's set. _lock
 * guards the current result, definition, start time and last sample time that poll and report
 * share. beginTest and endTest interrupt the thread so the next wait uses the new result's period.
 */
package com.dalvinia.servers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.util.NameManager;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * The running monitor of an enabled server configuration. It reads the server at each sample
 * period and stores the samples under its current metric definition, in the result of the running
 * load test or, between tests, of the background live service; the samples also go to the active
 * live service's sets. A new definition is made when a test starts or stops, and the manager's
 * listeners are told.
 */
public abstract class ServerMonitor {

	/** The metrics the advanced mode of the monitoring agent adds to the basic ones. */
	static final Collection<PredefinedMetricDefinition> ADVANCED_METRICS;
	static {
		// A LinkedHashSet keeps the basic counters first, in their order, then adds the advanced
		// ones and drops any duplicates; this order becomes the order of the definition's columns.
		LinkedHashSet<PredefinedMetricDefinition> metrics = new LinkedHashSet<PredefinedMetricDefinition>(
			PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS);
		metrics.addAll(Arrays.asList(PredefinedMetricDefinition.DISK_PCT_IOTIME, PredefinedMetricDefinition.DISK_QUEUE_LENGTH,
			PredefinedMetricDefinition.DISK_READS_PERSEC, PredefinedMetricDefinition.DISK_WRITES_PERSEC,
			PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC, PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC));
		ADVANCED_METRICS = Collections.unmodifiableSet(metrics);
	}

	ServerMonitor(ServerMonitorConfiguration config) {
		_config = config;
	}

	/** Reads the server once: its values by metric id. */
	abstract Map<String, ? extends Number> measure() throws Exception;

	/** Told when a load test starts, once the monitor reports under its definition in the test's result. */
	void testStarting(LoadtestResult result, ServerMetricDefinition definition) throws Exception {
	}

	/** Told when the load test stops. */
	void testStopping(LoadtestResult result, ServerMetricDefinition definition) throws Exception {
	}

	/** The metrics this kind of monitor reports, after the elapsed time. */
	Collection<PredefinedMetricDefinition> getMetrics() {
		// A configuration switched to advanced gets the longer list at the next report, which poll
		// triggers when the types differ.
		return _config.getServerMonitorType() == ServerMonitorType.WP_ADVANCED ? ADVANCED_METRICS
			: PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS;
	}

	/** Held while the current definition and its samples are read together. */
	public Object getModelModificationLock() {
		return _lock;
	}

	public ServerMetricDefinition getCurrentDefinitions() {
		// Reads under _lock, so a caller never sees a definition that report is still replacing.
		synchronized (_lock) {
			return _definitions;
		}
	}

	public String getLastError() {
		return _last_error;
	}

	/**
	 * Checks that the server answers, then reports into the running test's result (or the
	 * background one) and starts the thread that reads the server at each sample period.
	 * @throws MonitorValidationException when the server does not answer
	 */
	void start() throws MonitorValidationException {
		try {
			// This first measurement only checks that the server answers; its values are thrown
			// away.
			measure();
		} catch (Exception e) {
			throw new MonitorValidationException(TextFactory.getText("ServerMonitor.not_answering", _config.getHost(), e.getLocalizedMessage()), e);
		}
		LoadtestController controller = LoadtestController.getInstance();
		LoadtestResult test = controller.getTestResult();
		// When a test is already running, the monitor joins its result at once, including
		// testStarting and a first sample; otherwise it reports into the background service's
		// result.
		if (controller.isActive() && test != null)
			beginTest(test, controller.getStartTime());
		else
			report(LiveMetricService.getBackgroundInstance().getTest(), LiveMetricService.getBackgroundInstance().getTest().getStartTime());
		// A daemon thread, so a running monitor does not keep the JVM alive.
		_thread = new Thread(this::run, "Server monitor " + _config.getHost());
		_thread.setDaemon(true);
		_thread.start();
	}

	void stop() {
		// The flag is set before the interrupt, so the woken loop sees it and exits instead of
		// waiting another period.
		_stopped = true;
		retime();
	}

	/**
	 * Reports into the test's result from now on, tells the monitor's kind that the test starts and
	 * takes the test's first sample.
	 */
	void beginTest(LoadtestResult result, long start_time) {
		ServerMetricDefinition definition = report(result, start_time);
		try {
			testStarting(result, definition);
		} catch (Exception e) {
			error("testStarting", e);
		}
		// The test's first sample is taken at once. retime then restarts the thread's wait, so the
		// next sample comes a full period later.
		poll();
		retime();
	}

	/**
	 * Takes the test's last sample, tells the monitor's kind that the test stops, and reports into
	 * the background result again.
	 */
	void endTest(LoadtestResult result) {
		// The last sample is taken while the test's definition and result are still current.
		poll();
		ServerMetricDefinition definition = getCurrentDefinitions();
		try {
			testStopping(result, definition);
		} catch (Exception e) {
			error("testStopping", e);
		}
		// Samples go back to the background result, under a new definition added to that result.
		report(LiveMetricService.getBackgroundInstance().getTest(), LiveMetricService.getBackgroundInstance().getTest().getStartTime());
		retime();
	}

	/** Starts the wait for the next sample again, at the current result's sample period. */
	private void retime() {
		Thread thread = _thread;
		// The interrupt ends the thread's sleep; run catches it and loops, reading the current
		// result and its period again.
		if (thread != null)
			thread.interrupt();
	}

	/**
	 * Adds a definition for this server to the result and makes it the current one; it is named
	 * after the server, apart from the result's other definitions (e.g. an agent and a status page of
	 * one host, or the background's definitions from before a test).
	 */
	private ServerMetricDefinition report(LoadtestResult result, long start_time) {
		List<String> names = new ArrayList<String>();
		// The names already in the result are collected so synthesizeName can give this definition
		// a name none of them uses.
		for (ServerMetricDefinition other : result.getDefinition().getServerDefinition().getServerMetricDefinitions())
			names.add(other.getName());
		ServerMetricDefinition definition = new ServerMetricDefinition(result.getDefinition().getNextSetID(),
			NameManager.synthesizeName(_config.getDisplayName(), names), _config.getServerMonitorType());
		// Elapsed time is always column 0; poll writes the sample time there and server values
		// from column 1.
		definition.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		for (PredefinedMetricDefinition metric : getMetrics())
			definition.addDefinition(metric);
		// The definition is added and its sets prepared under the storage lock, so storage never
		// finds the definition without its sets.
		synchronized (MetricStorageService.getModificationLock()) {
			result.getDefinition().getServerDefinition().getServerMetricDefinitions().add(definition);
			result.getMetricSetMap().prepareSets(definition);
		}
		synchronized (_lock) {
			_result = result;
			_start_time = start_time;
			_definitions = definition;
			// -1 lets the first sample under the new definition take time 0.
			_last_time = -1;
		}
		ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().fireSampleDefinitionChanged(this);
		return definition;
	}

	private void run() {
		while (!_stopped) {
			LoadtestResult result;
			synchronized (_lock) {
				result = _result;
			}
			// The period is read again for every wait, so a new result's period applies after
			// retime; a period of 0 or less falls back to DEFAULT_PERIOD.
			long period = result.getLoadProfile().getSamplePeriod();
			try {
				Thread.sleep(period > 0 ? period : DEFAULT_PERIOD);
			} catch (InterruptedException e) {
				// An interrupt comes from retime or stop; looping back checks _stopped and starts
				// a new wait.
				continue;
			}
			if (!_stopped)
				poll();
		}
	}

	/** Reads the server and stores one sample under the current definition. */
	void poll() {
		// Run at every sample, so listeners hear of a live-service switch within one period.
		ServerMonitorConfigurationManager.INSTANCE.getMonitorManager().checkActiveService();
		// The mode changed since the definition was built; a new one is made for the same result
		// and start time before measuring.
		if (getCurrentDefinitions().serverMonitorType() != _config.getServerMonitorType()) {
			LoadtestResult current;
			long start;
			synchronized (_lock) {
				current = _result;
				start = _start_time;
			}
			report(current, start);
		}
		Map<String, ? extends Number> values;
		try {
			values = measure();
			_last_error = null;
		} catch (Exception e) {
			// A failed read stores no sample and leaves the error for getLastError; the thread
			// keeps polling.
			error("poll", e);
			return;
		}
		LoadtestResult result;
		ServerMetricDefinition definition;
		long time;
		synchronized (_lock) {
			result = _result;
			definition = _definitions;
			long elapsed = System.currentTimeMillis() - _start_time;
			long period = result.getLoadProfile().getSamplePeriod();
			// The elapsed time snaps to the nearest multiple of the period, e.g. period 5000:
			// elapsed 12400 gives round(2.48)=2, so 10000, and elapsed 12600 gives 15000.
			time = period > 0 ? Math.round((double) elapsed / period) * period : elapsed;
			// a sample that rounds onto the last one's time (the test's last, just after a regular one) keeps its own
			_last_time = time = time > _last_time ? time : Math.max(elapsed, _last_time + 1);
		}
		Sample sample = new Sample(definition.getNumberDefinitions());
		sample.setMetric(0, time);
		for (int i = 1; i < definition.getNumberDefinitions(); i++) {
			// A metric the server did not return stays unset in the sample.
			Number value = values.get(definition.getDefinition(i).getId());
			if (value != null)
				sample.setMetric(i, definition.getDefinition(i).getId().contains("PCT") ? (Object) (int) Math.round(value.doubleValue())
					: (Object) Math.round(value.doubleValue()));
		}
		synchronized (MetricStorageService.getModificationLock()) {
			IMetricSet set = result.getMetricSetMap().getSet(definition.getSetId());
			// When the result has no set for this definition, the sample is not stored there.
			if (set != null)
				MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample, set));
			LiveMetricService live = LiveMetricService.getActiveInstance();
			// The active live service gets its own copy only when it shows this same result
			// through a different set map; otherwise the save above already covers it.
			if (live.getTest() == result && live.getLiveSetMap() != result.getMetricSetMap())
				MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample,
					live.getLiveSetMap().getOrCreateSet(definition.getSetId())));
		}
	}

	private void error(String where, Exception e) {
		// Exceptions without a message fall back to toString, so the error text is never null
		// after a failure.
		_last_error = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
		Debug.log.out("ServerMonitor." + where + "() - " + _config.getHost() + ": " + _last_error);
	}

	/**
	 * Used when the result's sample period is 0 or less (10 seconds).
	 */
	private static final long DEFAULT_PERIOD = 10000L;

	final ServerMonitorConfiguration _config;
	private final Object _lock = new Object();
	/**
	 * _definitions, _result, _start_time and _last_time are read and written only under _lock.
	 */
	private ServerMetricDefinition _definitions;
	private LoadtestResult _result;
	private long _start_time;
	private long _last_time;
	/**
	 * Cleared by each successful measure in poll, so it shows only the latest failure.
	 */
	private volatile String _last_error;
	private volatile boolean _stopped;
	private volatile Thread _thread;
}
