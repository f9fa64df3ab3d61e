/*
 * Singleton that drives one load test at a time through the playback manager's engines.
 * setLoadtest fixes the result and repository. start checks the licence, moves the status from
 * idle to starting, starts every engine, and spawns a runner thread. Each tick, the runner ramps
 * users to the live plan's level, checks for the end, and collects samples once per period. stop
 * is reached from endTest, halt, a failed start or the end of the test; it stops each engine,
 * stores the last samples, completes the result and returns to idle. Status changes happen under
 * the instance lock; sampling and stopping share a separate lock.
 */
package com.webperfcenter.trainer.controller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.blockdata.ByteArrayDataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.repository.Repository;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.RunToCompletionConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlan;
import com.webperfcenter.trainer.model.testplan.SteppedLiveTestPlanHarness;
import com.webperfcenter.trainer.server.EngineSample;
import com.webperfcenter.trainer.server.distributions.UserDistributors;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;

/**
 * Runs the load test of a result: its state, the result and repository it writes to, and the
 * listeners that follow it.
 * <p>Status: 0 idle, 1 starting, 2 running, 3 stopping. Process events: type 0 starting, 1 started,
 * 2 stopping (percent finished 100 once stopped), 3 error (with its message).</p>
 */
public class LoadtestController {

	/**
	 * Values returned by getStatus. The status moves idle, starting, running, stopping, idle, or
	 * from starting straight to stopping when a start fails.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_STARTING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_STOPPING = 3;

	/**
	 * Types used for ProcessEvent. EVENT_STARTED is also fired after each sample period, carrying
	 * getPercentageDone.
	 */
	public static final int EVENT_STARTING = 0;
	public static final int EVENT_STARTED = 1;
	public static final int EVENT_STOPPING = 2;
	public static final int EVENT_ERROR = 3;

	/** Told when a load test starts and when it stops. */
	public interface LoadTestLifecycleListener {

		void testStarting(LoadtestController controller);

		void testStopping(LoadtestController controller);
	}

	/** Told when the engines reach their capacity limit. */
	public interface CapacityLimitListener {

		/** @param initial_ramp true when the limit was reached while the users were ramping up */
		void capacityLimitReached(boolean initial_ramp);
	}

	/**
	 * Eager singleton; the package-private constructor still lets code in this package build other
	 * instances.
	 */
	private static final LoadtestController INSTANCE = new LoadtestController();

	public static LoadtestController getInstance() {
		return INSTANCE;
	}

	LoadtestController() {
	}

	/**
	 * Lifecycle listeners are static, so they hear from every controller instance; addIfAbsent
	 * keeps a listener from being registered twice.
	 */
	public static void addLifecycleListener(LoadTestLifecycleListener listener) {
		LIFECYCLE_LISTENERS.addIfAbsent(listener);
	}

	public static void removeLifecycleListener(LoadTestLifecycleListener listener) {
		LIFECYCLE_LISTENERS.remove(listener);
	}

	public void addListener(iProcessListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeListener(iProcessListener listener) {
		_listeners.remove(listener);
	}

	public void addCapacityLimitListener(CapacityLimitListener listener) {
		_capacity_listeners.addIfAbsent(listener);
	}

	/** Sets the result the next test writes to, and the repository holding it. */
	public synchronized void setLoadtest(LoadtestResult result, Repository repository) {
		// Changing the result mid-test would make stop and the sampler write to a different result
		// than the one the engines were started for.
		if (_status != STATUS_IDLE)
			throw new IllegalStateException("A load test is running");
		_result = result;
		_repository = repository;
	}

	/**
	 * Starts the test set by {@link #setLoadtest}. A failure to start the virtual users is reported to
	 * the listeners as an error event, and the test then stops.
	 * @throws IllegalStateException when no test is set, one is already running, or the licence does
	 *         not allow the test
	 */
	public void start(long start_time) {
		// remote and cloud engines take part only where a licence or a subscription grants them
		EngineConfigurationManager.INSTANCE.disableUnprivilegedEngines();
		startOnEnabledEngines(start_time);
	}

	/** Starts the test on the engines enabled now, past their licence gate; as {@link #start}. */
	void startOnEnabledEngines(long start_time) {
		// The checks and the move to STARTING happen under one lock, so two concurrent starts
		// cannot both pass the idle check.
		synchronized (this) {
			if (_result == null)
				throw new IllegalStateException("No load test set");
			if (_status != STATUS_IDLE)
				throw new IllegalStateException("A load test is running");
			// A licence refusal throws here, before the status changes, so the controller stays
			// idle.
			checkLicence(_result.getLoadProfile());
			_start_time = start_time;
			_status = STATUS_STARTING;
		}
		// Listeners and events are told outside the lock, so a slow listener does not hold up
		// other threads waiting on the controller.
		for (LoadTestLifecycleListener listener : LIFECYCLE_LISTENERS)
			listener.testStarting(this);
		fire(EVENT_STARTING, 0, null);
		try {
			launchVirtualUsers();
			// A stop that ran while the engines were starting has already moved the status on, and
			// the start then returns without firing STARTED.
			synchronized (this) {
				if (_status != STATUS_STARTING)
					return;
				_status = STATUS_RUNNING;
			}
			fire(EVENT_STARTED, 0, null);
		} catch (RuntimeException e) {
			Debug.log.out("LoadtestController.start() - the test could not start", e);
			fire(EVENT_ERROR, 0, e.getLocalizedMessage());
			// Any launch failure leads to an immediate stop. That stop sends stopTest to every
			// engine listed for the test and returns the status to idle.
			stop(true);
		}
	}

	/**
	 * Ends the test in an orderly way, on a thread of its own: the users finish their current pages,
	 * the last samples are stored and the result is completed.
	 */
	public void endTest() {
		// Runs on its own daemon thread, so the caller returns at once while the engines finish
		// and samples are stored, and the thread does not keep the JVM alive.
		Thread stopper = new Thread(new Runnable() {
			public void run() {
				stop(false);
			}
		}, "Load test stop");
		stopper.setDaemon(true);
		stopper.start();
	}

	/** Stops the test at once, e.g. when the workbench closes. */
	public void halt() {
		stop(true);
	}

	/**
	 * Only the first stop of a test does the work; later or concurrent calls see STOPPING or IDLE
	 * and return.
	 */
	private void stop(boolean immediately) {
		synchronized (this) {
			if (_status == STATUS_IDLE || _status == STATUS_STOPPING)
				return;
			_status = STATUS_STOPPING;
		}
		for (LoadTestLifecycleListener listener : LIFECYCLE_LISTENERS)
			listener.testStopping(this);
		fire(EVENT_STOPPING, 0, null);
		// Read once into a local because the volatile field is cleared at the end of stop and is
		// read from other threads.
		SteppedLiveTestPlanHarness plan = _test_plan;
		if (plan != null)
			plan.stop();
		// Taking the sample lock waits for any collection in progress to finish. Since the status
		// is already STOPPING, no later collection stores anything.
		synchronized (_sample_lock) {
			List<EngineMonitor> engines = testEngines();
			if (!engines.isEmpty()) {
				Map<EngineMonitor, EngineSample> samples = new LinkedHashMap<EngineMonitor, EngineSample>();
				for (EngineMonitor engine : engines)
					try {
						// Each engine answers stopTest with its last sample; an engine that fails
						// is logged and left out of the final store.
						samples.put(engine, (EngineSample) engine.sendTestCommand("stopTest", immediately));
					} catch (Exception e) {
						Debug.log.out("LoadtestController.stop() - " + engine + " did not stop", e);
					}
				storeSamples(samples, System.currentTimeMillis());
			}
			// Every listed engine, including one whose stop failed, has its log kept and is told
			// the test ended.
			for (EngineMonitor engine : engines) {
				keepLog(engine);
				engine.testEnded();
			}
		}
		_stop_time = System.currentTimeMillis();
		// Waiting for storage first lets the last queued samples land before the result is marked
		// complete; the wait is capped at STORAGE_WAIT_MILLIS.
		awaitStorage();
		if (_result != null)
			_result.setComplete(_stop_time);
		if (_live_service != null)
			_live_service.deactivate();
		synchronized (this) {
			_test_plan = null;
			_status = STATUS_IDLE;
		}
		// The second STOPPING event, with 100 percent, marks the stop as finished.
		fire(EVENT_STOPPING, 100, null);
	}

	/**
	 * @throws IllegalStateException when the licence in force (or the online subscription) does not
	 *         allow the profile's users or features
	 */
	private static void checkLicence(LoadProfile profile) {
		// The refusing reasons are the two user-limit reasons plus every unlicensed reason. The
		// first of them found in the validation state throws and is named in the message.
		LPValidationState state = new LPValidation().validate(profile);
		List<Enum<?>> refused = new ArrayList<Enum<?>>();
		refused.add(LPValidationState.NonRunnableProfileReason.FREE_TIER_VU_LIMIT_EXCEEDED);
		refused.add(LPValidationState.NonRunnableProfileReason.SUBSCRIPTION_VU_LIMIT_EXCEEDED);
		refused.addAll(Arrays.asList(LPValidationState.UnlicensedReason.values()));
		for (Enum<?> reason : refused)
			if (state.contains(reason))
				throw new IllegalStateException("Load testing restricted: " + reason);
	}

	/**
	 * Starts the test on the enabled engines: each gets the profile and the repository's datasets,
	 * the result gets a metric set per engine, the live plan starts and a thread of the controller
	 * ramps the users and collects the samples until the test ends.
	 * @throws IllegalStateException when no engine is enabled, or an engine cannot start the test
	 */
	private void launchVirtualUsers() {
		LoadProfile profile = _result.getLoadProfile();
		List<EngineMonitor> engines = PLAYBACK.getEngineList();
		// Remembered so that testEngines can later keep only the engines this test started on.
		_test_engines = engines;
		if (engines.isEmpty())
			throw new IllegalStateException(TextFactory.getText("LoadtestController.no_engines"));
		_live_service = new TestCollectionLiveService(_result);
		// Without a repository, the engines get an empty dataset list.
		List<DataSet> datasets = new ArrayList<DataSet>(_repository == null ? new ArrayList<DataSet>() : _repository.getDatasetList());
		// For each engine, a metric set definition is added to the result and its set is created
		// in the set map. startTest then sends the profile and datasets, and the reply, read as a
		// Number, becomes the engine's capacity.
		synchronized (_sample_lock) {
			for (EngineMonitor engine : engines) {
				EngineMetricSetDefinition definition = _result.getDefinition().addEngine(engine.toString());
				_result.getMetricSetMap().getOrCreateSet(definition.getSetId());
				engine.setActiveEngineDefinitions(definition);
				try {
					engine.setCapacity(((Number) engine.sendTestCommand("startTest", profile, datasets)).intValue());
				} catch (IOException e) {
					// An I/O failure on any engine aborts the whole start; start turns it into an
					// error event and an immediate stop.
					throw new IllegalStateException(engine + ": " + e.getLocalizedMessage(), e);
				}
			}
		}
		_live_service.activate();
		// Per-test state is reset here, so nothing carries over from the previous test.
		_users = 0;
		_engines_paused = false;
		_paused_millis = 0;
		_last_sample_time = _start_time;
		_totals.clear();
		_test_plan = new SteppedLiveTestPlanHarness(profile.getTestPlan());
		_test_plan.start();
		// The first ramp runs on the calling thread, so users are requested before the STARTED
		// event fires.
		rampUsers();
		Thread runner = new Thread(new Runnable() {
			public void run() {
				runTest();
			}
		}, "Load test " + _result.getName());
		runner.setDaemon(true);
		runner.start();
	}

	/** The engines the test started on that still take part (enabled, not taken out). */
	private List<EngineMonitor> testEngines() {
		// The list returned by the playback manager is filtered in place to the engines the test
		// started on, so an engine no longer in that list is not used again.
		List<EngineMonitor> engines = PLAYBACK.getEngineList();
		engines.retainAll(_test_engines);
		return engines;
	}

	/** Ramps, pauses and samples until the test ends or is stopped. */
	private void runTest() {
		// The sample period is the profile's, but never under MIN_SAMPLE_PERIOD; for example, a
		// profile asking for 200 ms gets samples every 500 ms.
		long period = Math.max(MIN_SAMPLE_PERIOD, _result.getLoadProfile().getSamplePeriod());
		// Sample times are fixed steps from the test start rather than from each collection, so a
		// late collection does not shift the ones after it.
		long next_sample = _start_time + period;
		long last_tick = System.currentTimeMillis();
		// The loop also runs while STARTING, so paused time is counted from the outset, but
		// ramping and sampling wait for RUNNING.
		while (_status == STATUS_RUNNING || _status == STATUS_STARTING) {
			try {
				Thread.sleep(TICK_MILLIS);
				long now = System.currentTimeMillis();
				// Paused time is summed tick by tick; for example, five 200 ms ticks while paused
				// add about one second, which isTestDone takes off the elapsed time.
				if (_engines_paused)
					_paused_millis += now - last_tick;
				last_tick = now;
				if (_status != STATUS_RUNNING)
					continue;
				rampUsers();
				if (isTestDone()) {
					// The runner stops the test itself and leaves the loop once the test is done.
					stop(false);
					return;
				}
				if (now >= next_sample) {
					collectSamples();
					next_sample += period;
					fire(EVENT_STARTED, getPercentageDone(), null);
				}
			} catch (InterruptedException e) {
				return;
			} catch (RuntimeException e) {
				Debug.log.out("LoadtestController.runTest()", e);
			}
		}
	}

	/**
	 * Pauses or resumes the engines as the live plan says, and shares the users it asks for among
	 * the engines with the chosen distribution.
	 */
	private void rampUsers() {
		// Local copy because stop may clear the field meanwhile.
		SteppedLiveTestPlanHarness plan = _test_plan;
		if (plan == null)
			return;
		boolean paused = plan.getPaused() > 0;
		List<EngineMonitor> engines = testEngines();
		// Pause and resume are sent only when the paused state changes, not on every tick.
		if (paused != _engines_paused) {
			_engines_paused = paused;
			for (EngineMonitor engine : engines)
				sendOrKill(engine, paused ? "pause" : "resume");
		}
		long users = plan.getCurrentUserLevel();
		// Nothing is resent while paused, or when neither the user level nor the number of engines
		// changed since the last ramp.
		if (paused || (users == _users && engines.size() == _engines_ramped))
			return;
		int[] capacities = new int[engines.size()];
		long total_capacity = 0;
		for (int i = 0; i < capacities.length; i++)
			total_capacity += capacities[i] = engines.get(i).getCapacity();
		// Listeners are told on every ramp past total capacity unless the equal-but-unsafe
		// distributor is chosen. The flag passed is true when the level rose since the last ramp.
		if (users > total_capacity && _user_distributor != UserDistributors.EQUAL_DISTRIBUTION_UNSAFE)
			for (CapacityLimitListener listener : _capacity_listeners)
				listener.capacityLimitReached(users > _users);
		// The distributor splits the level into one share per engine, in engine-list order, and
		// each engine is sent its share.
		int[] shares = _user_distributor.distribute(users, capacities);
		for (int i = 0; i < shares.length; i++)
			sendOrKill(engines.get(i), "setUsers", shares[i]);
		// Recorded after sending, so the next tick compares against what was last shared out.
		_users = users;
		_engines_ramped = engines.size();
	}

	/** The test ends when its users ran all their passes, or when its time (pauses aside) is up. */
	private boolean isTestDone() {
		// With no engine left in the test, the test is done.
		if (testEngines().isEmpty())
			return true;
		if (_result.getLoadProfile().getTestDurationConfiguration() instanceof RunToCompletionConfiguration) {
			// Run to completion is never done before users were asked for. After that, every
			// engine's getUsers reply must be an int pair with a zero first element; an engine
			// that does not answer keeps the test going.
			if (_users <= 0)
				return false;
			long asked = 0;
			for (EngineMonitor engine : testEngines()) {
				int[] users = (int[]) sendOrKill(engine, "getUsers");
				if (users == null || users[0] > 0)
					return false;
				// The second elements are summed over the engines; for example, replies {0, 60}
				// and {0, 40} give 100, which ends a test that asked for 100 users.
				asked += users[1];
			}
			return asked >= _users;
		}
		// A timed test is done when the elapsed time minus the paused time reaches the profile's
		// total duration.
		return getElapsedTime() - _paused_millis >= _result.getLoadProfile().getTotalDuration();
	}

	/** Waits (a few seconds at most) until the samples scheduled so far are stored and their listeners told. */
	private static void awaitStorage() {
		// Polls every TICK_MILLIS / 4, that is 50 ms, until the storage queue is empty or 5 s have
		// passed.
		long deadline = System.currentTimeMillis() + STORAGE_WAIT_MILLIS;
		try {
			while (MetricStorageService.getInstance().eventsRemaining() > 0 && System.currentTimeMillis() < deadline)
				Thread.sleep(TICK_MILLIS / 4);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		synchronized (MetricStorageService.getModificationLock()) {
			// the event being stored holds the lock until its listeners are told
		}
	}

	/** Keeps the end of the engine's diagnostic log with its metric set definition in the result. */
	private static void keepLog(EngineMonitor engine) {
		EngineMetricSetDefinition definition = engine.getActiveEngineDefinitions();
		// An engine without an active definition has nowhere to keep its log and is skipped.
		if (definition == null)
			return;
		// The configured capture limit is passed to the engine; any failure is logged and the
		// definition keeps no log.
		try (InputStream log = engine.getEngine().collectDiagnosticLog(SystemProperties.getInstance().getEngineLiveLogSizeCaptureLimit()).getInputStream()) {
			definition.setLogFile(new ByteArrayDataBlock(log.readAllBytes()));
		} catch (Exception e) {
			Debug.log.out("LoadtestController - no log of " + engine + ": " + e);
		}
	}

	/** Sends a command to an engine of the test; an engine that fails is taken out of the test. */
	private Object sendOrKill(EngineMonitor engine, Object... command) {
		// Any exception makes the playback manager kill the engine with the test's name and the
		// current time. The caller then gets null, which the callers here treat as no answer.
		try {
			return engine.sendTestCommand(command);
		} catch (Exception e) {
			PLAYBACK.kill(engine, e, engine.getActiveEngineDefinitions(), _result.getName(), System.currentTimeMillis());
			return null;
		}
	}

	/** Takes the samples of the period from each engine and stores them. */
	private void collectSamples() {
		synchronized (_sample_lock) {
			// The status check under the sample lock keeps a collection from storing anything once
			// stop has begun.
			if (_status != STATUS_RUNNING)
				return;
			Map<EngineMonitor, EngineSample> samples = new LinkedHashMap<EngineMonitor, EngineSample>();
			for (EngineMonitor engine : testEngines()) {
				// Engines that fail to answer are left out of this period.
				EngineSample sample = (EngineSample) sendOrKill(engine, "getSample");
				if (sample != null)
					samples.put(engine, sample);
			}
			storeSamples(samples, System.currentTimeMillis());
		}
	}

	/**
	 * Adds to the result's metric sets the samples of the period the engines measured: the test
	 * summary, each profile entry, page and transaction, and each engine; the errors go to the
	 * result too.
	 */
	private void storeSamples(Map<EngineMonitor, EngineSample> samples, long now) {
		LoadtestResult result = _result;
		LoadtestResultDefinition definition = result.getDefinition();
		// Period length in seconds, at least 1 ms. For example, samples 2,000 ms apart give 2.0,
		// so 50 pages make 25 pages per second.
		double seconds = Math.max(1, now - _last_sample_time) / 1000d;
		long elapsed = now - _start_time;
		// Set before the merge, so the next period starts at this sample.
		_last_sample_time = now;
		// Merges the engines' samples into one period sample. Users add up, per-entry users add by
		// entry index, counters add by key, and errors and their keys stay in step, index for
		// index.
		EngineSample period = new EngineSample();
		for (Map.Entry<EngineMonitor, EngineSample> each : samples.entrySet()) {
			EngineSample sample = each.getValue();
			period._users += sample._users;
			for (Map.Entry<Integer, Integer> users : sample._entry_users.entrySet()) {
				Integer before = period._entry_users.get(users.getKey());
				period._entry_users.put(users.getKey(), users.getValue() + (before == null ? 0 : before));
			}
			for (Map.Entry<String, EngineSample.Counter> counter : sample._counters.entrySet())
				period.getCounter(counter.getKey()).add(counter.getValue());
			period._errors.addAll(sample._errors);
			period._error_keys.addAll(sample._error_keys);
			// Each engine also stores its own sample under its own metric set.
			each.getKey().storeSample(sample, elapsed, result);
		}
		// Period counters are added to the running totals before the summary reads them below.
		for (Map.Entry<String, EngineSample.Counter> counter : period._counters.entrySet())
			total(counter.getKey()).add(counter.getValue());
		EngineSample.Counter pages = new EngineSample.Counter();
		EngineSample.Counter hits = new EngineSample.Counter();
		for (Map.Entry<String, EngineSample.Counter> counter : period._counters.entrySet()) {
			// Key depth picks the summary inputs: a one-part key such as "0" counts as pages, a
			// three-part key such as "0/2/5" counts as hits, and two-part page keys are left out.
			int depth = counter.getKey().split("/").length;
			if (depth == 1)
				pages.add(counter.getValue());
			else if (depth == 3)
				hits.add(counter.getValue());
		}
		EngineSample.Counter total_pages = new EngineSample.Counter();
		// Total pages sum the running totals of the one-part keys only.
		for (Map.Entry<String, EngineSample.Counter> counter : _totals.entrySet())
			if (counter.getKey().indexOf('/') < 0)
				total_pages.add(counter.getValue());
		List<Error> errors = new ArrayList<Error>();
		// Errors are added under the storage service's modification lock, the same lock
		// awaitStorage syncs on.
		synchronized (MetricStorageService.getModificationLock()) {
			for (int i = 0; i < period._errors.size(); i++) {
				Error error = period._errors.get(i);
				// The error's key locates the metric set it belongs to, so a playback error can
				// carry that set's id.
				MetricSetDefinition set_def = findSetDefinition(period._error_keys.get(i));
				if (error instanceof PlaybackError && set_def != null)
					((PlaybackError) error).setMetricSetId(set_def.getSetId());
				// a result's errors are timed from the test's start, as the Errors view reads them
				error.setTime(error.getTime() - result.getStartTime());
				result.addError(error);
				errors.add(error);
			}
		}
		// Then one sample per level is saved: the test summary, each profile entry e, each page
		// step "e/p" and, for pages only, each transaction "e/p/t".
		TestSummaryMetricDefinition summary = definition.getTestSummaryDefinition();
		save(sample(summary, elapsed, seconds, period._users, pages, total_pages, hits, errors), summary);
		List<ProfileEntryMetricSetDefinition> entries = summary.getProfileEntryDefinitions();
		for (int e = 0; e < entries.size(); e++) {
			// An entry with no users reported this period gets 0.
			Integer users = period._entry_users.get(e);
			String key = Integer.toString(e);
			save(sample(entries.get(e), elapsed, seconds, users == null ? 0 : users, period.getCounter(key), total(key), null, null), entries.get(e));
			List<PageStepMetricSetDefinition> page_defs = entries.get(e).getPageStepMetricDefinitions();
			for (int p = 0; p < page_defs.size(); p++) {
				String page_key = key + "/" + p;
				// Page steps and transactions report 0 users.
				save(sample(page_defs.get(p), elapsed, seconds, 0, period.getCounter(page_key), total(page_key), null, null), page_defs.get(p));
				if (!(page_defs.get(p) instanceof PageMetricSetDefinition))
					continue;
				List<TransactionMetricSetDefinition> txn_defs = ((PageMetricSetDefinition) page_defs.get(p)).getTransactionDefinitions();
				for (int t = 0; t < txn_defs.size(); t++) {
					String txn_key = page_key + "/" + t;
					EngineSample.Counter txn = period.getCounter(txn_key);
					// For a transaction, the period's counter serves as both its pages and its
					// hits.
					save(sample(txn_defs.get(t), elapsed, seconds, 0, txn, total(txn_key), txn, null), txn_defs.get(t));
				}
			}
		}
	}

	/** The set definition of an engine sample key ("entry", "entry/page" or "entry/page/transaction"), or null. */
	private MetricSetDefinition findSetDefinition(String key) {
		// Only the first two parts are read. For example, "1/4/2" gives page step 4 of entry 1; a
		// page index past the list falls back to the entry, and an entry index past the list gives
		// null.
		String[] indexes = key.split("/");
		List<ProfileEntryMetricSetDefinition> entries = _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions();
		int entry = Integer.parseInt(indexes[0]);
		if (entry >= entries.size())
			return null;
		if (indexes.length == 1)
			return entries.get(entry);
		List<PageStepMetricSetDefinition> pages = entries.get(entry).getPageStepMetricDefinitions();
		int page = Integer.parseInt(indexes[1]);
		return page < pages.size() ? pages.get(page) : entries.get(entry);
	}

	private EngineSample.Counter total(String key) {
		// Creates the running total for a key on first use, so every key read has a counter.
		EngineSample.Counter total = _totals.get(key);
		if (total == null)
			_totals.put(key, total = new EngineSample.Counter());
		return total;
	}

	/**
	 * A sample of the set's metrics: the pages (or transactions) of the period and in all, the
	 * transactions (hits) of the period, the users and the errors.
	 */
	private static Sample sample(MetricSetDefinition definition, long elapsed, double seconds, int users, EngineSample.Counter pages,
		EngineSample.Counter total, EngineSample.Counter hits, List<Error> errors) {
		// The sample has one slot per metric in the set. Rates divide by the period's seconds; for
		// example, 5 completions over 2 s give 150 cases per minute. A negative minimum or a zero
		// count leaves the minimum or maximum duration null.
		Sample sample = new Sample(definition.getNumberDefinitions());
		set(sample, definition, PredefinedMetricDefinition.ELAPSED_TIME, elapsed);
		set(sample, definition, PredefinedMetricDefinition.TOTAL_USERS, users);
		set(sample, definition, PredefinedMetricDefinition.PAGES_COMPLETED, pages._count);
		set(sample, definition, PredefinedMetricDefinition.PAGES_PER_SEC, pages._count / seconds);
		set(sample, definition, PredefinedMetricDefinition.TOTAL_PAGES_FAILED, total._failures);
		set(sample, definition, PredefinedMetricDefinition.TOTAL_COMPLETIONS, total._completions);
		set(sample, definition, PredefinedMetricDefinition.CASES_PER_MIN, pages._completions * 60 / seconds);
		set(sample, definition, PredefinedMetricDefinition.MIN_PAGE_DUR, pages._min < 0 ? null : pages._min);
		set(sample, definition, PredefinedMetricDefinition.AVG_PAGE_DUR, pages.getAverage());
		set(sample, definition, PredefinedMetricDefinition.MAX_PAGE_DUR, pages._count == 0 ? null : pages._max);
		// Hits, hit rate and outgoing bandwidth in bits per second are set only when hits are
		// given; for example, 1,000,000 bytes over 2 s give 4,000,000.
		if (hits != null) {
			set(sample, definition, PredefinedMetricDefinition.HITS, hits._count);
			set(sample, definition, PredefinedMetricDefinition.HITS_SEC, hits._count / seconds);
			set(sample, definition, PredefinedMetricDefinition.BANDWIDTH_OUT, hits._bytes * 8 / seconds);
		}
		set(sample, definition, PredefinedMetricDefinition.ERROR_LIST, errors);
		return sample;
	}

	private static void set(Sample sample, MetricSetDefinition definition, PredefinedMetricDefinition metric, Object value) {
		// A metric missing from the set's definition has a negative index and is left unset.
		int index = definition.findDefinitionIndex(metric);
		if (index >= 0)
			sample.setMetric(index, value);
	}

	private void save(Sample sample, MetricSetDefinition definition) {
		// Samples are queued on the storage service at live-save priority rather than stored here;
		// awaitStorage waits on that queue.
		MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE, sample, _result.getMetricSetMap().getOrCreateSet(definition.getSetId())));
	}

	private void fire(int type, int percent_finished, String message) {
		// One event object is shared by all listeners, and the copy-on-write list lets listeners
		// be added or removed during the loop.
		ProcessEvent event = new ProcessEvent(this, type, percent_finished, message);
		for (iProcessListener listener : _listeners)
			listener.update(event);
	}

	public int getStatus() {
		return _status;
	}

	public boolean isActive() {
		return _status != STATUS_IDLE;
	}

	public LoadtestResult getTestResult() {
		return _result;
	}

	public Repository getTestRepository() {
		return _repository;
	}

	/** The live (steppable) test plan of the running test, or null. */
	public ILiveTestPlan getActiveTestPlan() {
		return _test_plan;
	}

	public TestDurationConfiguration getTestDurationConfiguration() {
		LoadtestResult result = _result;
		return result == null ? null : result.getLoadProfile().getTestDurationConfiguration();
	}

	public long getStartTime() {
		return _start_time;
	}

	/** Milliseconds since the test started, up to its stop. */
	public long getElapsedTime() {
		// A zero start time means no test has started, so elapsed time is 0.
		if (_start_time == 0)
			return 0;
		// Once the test stops, the value stays fixed at stop time minus start time.
		return (isActive() ? System.currentTimeMillis() : _stop_time) - _start_time;
	}

	/** How much of the profile's planned duration has passed while the test runs, in percent. */
	public int getPercentageDone() {
		LoadtestResult result = _result;
		// Returns 0 outside the running state and when the profile has no planned duration.
		if (_status != STATUS_RUNNING || result == null)
			return 0;
		long total = result.getLoadProfile().getTotalDuration();
		if (total <= 0)
			return 0;
		// Capped at 100; for example, 90 s into a 120 s profile gives 75.
		return (int) Math.min(100, getElapsedTime() * 100 / total);
	}

	public UserDistributors getUserDistributor() {
		return _user_distributor;
	}

	public void setUserDistributor(UserDistributors distributor) {
		_user_distributor = distributor;
	}

	private static final CopyOnWriteArrayList<LoadTestLifecycleListener> LIFECYCLE_LISTENERS = new CopyOnWriteArrayList<LoadTestLifecycleListener>();

	private final CopyOnWriteArrayList<iProcessListener> _listeners = new CopyOnWriteArrayList<iProcessListener>();
	private final CopyOnWriteArrayList<CapacityLimitListener> _capacity_listeners = new CopyOnWriteArrayList<CapacityLimitListener>();
	/**
	 * Volatile so the runner thread and the getters see changes made under the lock without taking
	 * it.
	 */
	private volatile int _status = STATUS_IDLE;
	private volatile LoadtestResult _result;
	private volatile Repository _repository;
	private volatile long _start_time;
	private volatile long _stop_time;
	/**
	 * Starts as the current global choice and can be replaced per controller.
	 */
	private volatile UserDistributors _user_distributor = UserDistributors.getCurrentUserDistributor();
	private volatile SteppedLiveTestPlanHarness _test_plan;
	private volatile TestCollectionLiveService _live_service;
	private volatile List<EngineMonitor> _test_engines = new ArrayList<EngineMonitor>();
	/** The users the plan asked for last, and the engines they were shared among. */
	private volatile long _users;
	/**
	 * Read and written only by rampUsers.
	 */
	private int _engines_ramped;
	private volatile boolean _engines_paused;
	private volatile long _paused_millis;
	/**
	 * Written at launch and by storeSamples; it gives each period its length.
	 */
	private long _last_sample_time;
	/** What the engines measured since the start, by sample key. */
	private final Map<String, EngineSample.Counter> _totals = new HashMap<String, EngineSample.Counter>();
	/**
	 * Keeps engine start, sample collection and the final stop sequence from running at the same
	 * time.
	 */
	private final Object _sample_lock = new Object();

	/**
	 * Taken from the engine configuration manager once, when the class loads.
	 */
	private static final PlaybackManager PLAYBACK = EngineConfigurationManager.INSTANCE.getPlaybackManager();
	/** How often the controller ramps the users and checks for the end. */
	private static final long TICK_MILLIS = 200;
	/**
	 * Floor of the sample period, in milliseconds.
	 */
	private static final long MIN_SAMPLE_PERIOD = 500;
	/**
	 * Cap on how long awaitStorage waits, 5 s.
	 */
	private static final long STORAGE_WAIT_MILLIS = 5000;
}
