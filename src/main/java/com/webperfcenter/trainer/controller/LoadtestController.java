package com.webperfcenter.trainer.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.TestDurationConfiguration;
import com.webperfcenter.trainer.model.testplan.ILiveTestPlan;
import com.webperfcenter.trainer.server.distributions.UserDistributors;
import com.webperfcenter.util.Debug;

/**
 * Runs the load test of a result: its state, the result and repository it writes to, and the
 * listeners that follow it.
 * <p>Status: 0 idle, 1 starting, 2 running, 3 stopping. Process events: type 0 starting, 1 started,
 * 2 stopping (percent finished 100 once stopped), 3 error (with its message).</p>
 */
public class LoadtestController {

	public static final int STATUS_IDLE = 0;
	public static final int STATUS_STARTING = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_STOPPING = 3;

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

	private static final LoadtestController INSTANCE = new LoadtestController();

	public static LoadtestController getInstance() {
		return INSTANCE;
	}

	LoadtestController() {
	}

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
		synchronized (this) {
			if (_result == null)
				throw new IllegalStateException("No load test set");
			if (_status != STATUS_IDLE)
				throw new IllegalStateException("A load test is running");
			checkLicence(_result.getLoadProfile());
			_start_time = start_time;
			_status = STATUS_STARTING;
		}
		for (LoadTestLifecycleListener listener : LIFECYCLE_LISTENERS)
			listener.testStarting(this);
		fire(EVENT_STARTING, 0, null);
		try {
			launchVirtualUsers();
			_status = STATUS_RUNNING;
			fire(EVENT_STARTED, 0, null);
		} catch (RuntimeException e) {
			Debug.log.out("LoadtestController.start() - the test could not start", e);
			fire(EVENT_ERROR, 0, e.getLocalizedMessage());
			stop();
		}
	}

	/** Ends the test in an orderly way: the users finish and the result is completed. */
	public void endTest() {
		stop();
	}

	/** Stops the test at once, e.g. when the workbench closes. */
	public void halt() {
		stop();
	}

	private void stop() {
		synchronized (this) {
			if (_status == STATUS_IDLE || _status == STATUS_STOPPING)
				return;
			_status = STATUS_STOPPING;
		}
		for (LoadTestLifecycleListener listener : LIFECYCLE_LISTENERS)
			listener.testStopping(this);
		fire(EVENT_STOPPING, 100, null);
		synchronized (this) {
			_status = STATUS_IDLE;
			_stop_time = System.currentTimeMillis();
		}
	}

	/**
	 * @throws IllegalStateException when the licence in force (or the online subscription) does not
	 *         allow the profile's users or features
	 */
	private static void checkLicence(LoadProfile profile) {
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
	 * Distributes the profile's virtual users over the enabled engines and starts them.
	 * @throws UnsupportedOperationException always: running virtual users needs the load engine,
	 *         which this build does not hold (left to the issue that adds the engine).
	 */
	private void launchVirtualUsers() {
		throw new UnsupportedOperationException("Running the virtual users of " + _result.getName()
			+ " needs the load engine, which this build does not hold");
	}

	private void fire(int type, int percent_finished, String message) {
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

	/**
	 * The live (steppable) test plan of the running test, or null. The live plan is driven by the
	 * running engines, so there is none while no virtual users run.
	 */
	public ILiveTestPlan getActiveTestPlan() {
		return null;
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
		if (_start_time == 0)
			return 0;
		return (isActive() ? System.currentTimeMillis() : _stop_time) - _start_time;
	}

	/** How much of the profile's planned duration has passed while the test runs, in percent. */
	public int getPercentageDone() {
		LoadtestResult result = _result;
		if (_status != STATUS_RUNNING || result == null)
			return 0;
		long total = result.getLoadProfile().getTotalDuration();
		if (total <= 0)
			return 0;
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
	private volatile int _status = STATUS_IDLE;
	private volatile LoadtestResult _result;
	private volatile Repository _repository;
	private volatile long _start_time;
	private volatile long _stop_time;
	private volatile UserDistributors _user_distributor = UserDistributors.getCurrentUserDistributor();
}
