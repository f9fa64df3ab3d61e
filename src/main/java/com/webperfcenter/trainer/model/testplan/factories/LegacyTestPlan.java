/*
 * Builds the classic ramp plan from its settings. createTestPlan lays steps end to end from time
 * 0; each level is the previous one plus getIncrease, capped by the maximum. The settings are
 * plain fields changed by setters, and the static helpers keep editor values between uses under
 * one key prefix.
 */
package com.webperfcenter.trainer.model.testplan.factories;

import java.util.ArrayList;
import java.util.List;

import com.dalvinia.util.Duration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperfcenter.trainer.model.testplan.ISteppedTestPlanFactory;
import com.webperfcenter.util.TextFactory;

/**
 * The ramp of the load profile editors: start with the initial users, then every ramp period
 * add the ramp users (or, when exponential users are set, that percentage of the users running,
 * at least the ramp users), holding each level for the hold time, never above the maximum (0: no
 * maximum), for the length of the load test.
 */
public class LegacyTestPlan implements ISteppedTestPlanFactory {

	private static final long serialVersionUID = 1L;

	@Override
	public List<IHumanReadableTestPlanStep> createTestPlan() {
		List<IHumanReadableTestPlanStep> steps = new ArrayList<IHumanReadableTestPlanStep>();
		// Each level lasts the ramp time plus the hold time.
		long period = _ramp_milliseconds + _hold_milliseconds;
		long users = getStartingUsersHint();
		long increase = getIncrease(users);
		long start = 0;
		int number = 1;
		while (start < _loadtest_milliseconds) {
			// The last step comes when levels can no longer grow or the maximum is reached; it
			// then runs until the test ends.
			boolean last = period <= 0 || increase <= 0 || (_maximum_vus > 0 && users >= _maximum_vus);
			// With the defaults (600000 ms test, 60000 ms ramp, no hold, 10 initial and 10 ramp
			// users), this gives ten 60000 ms steps at 10, 20 and so on up to 100 users. A maximum
			// of 35 gives 10, 20, 30, then 35 from 180000 lasting 420000. A test length of 0 or
			// less gives no steps.
			long duration = last ? _loadtest_milliseconds - start : Math.min(period, _loadtest_milliseconds - start);
			steps.add(new Step(TextFactory.getText("LegacyTestPlan.step", number++, users), start, duration, users));
			if (last)
				break;
			start += duration;
			users += increase;
			if (_maximum_vus > 0)
				users = Math.min(users, _maximum_vus);
			increase = getIncrease(users);
		}
		return steps;
	}

	/** The users added after the level of the given users: the ramp users, or the exponential percentage of them. */
	private long getIncrease(long users) {
		// With 50 percent and 10 ramp users, the increase from 10 users is max(10, 5) = 10 and
		// from 30 users is max(10, 15) = 15, so the levels run 10, 20, 30, 45.
		return _exponential_vus > 0 ? Math.max(_ramp_vus, users * _exponential_vus / 100) : _ramp_vus;
	}

	@Override
	public long getStartingUsersHint() {
		// The first level is the initial users capped by the maximum, the same as the first step
		// of createTestPlan.
		return _maximum_vus > 0 ? Math.min(_initial_vus, _maximum_vus) : _initial_vus;
	}

	@Override
	public Duration getTotalDurationHint() {
		return Duration.millisecondsToDuration(_loadtest_milliseconds);
	}

	@Override
	public Object clone() {
		try {
			// A field-by-field copy; every setting is a primitive, so the clone changes
			// independently of the original.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The ramp in words, for the profile editor. */
	@Override
	public String toString() {
		// Times are shown in whole seconds by integer division, so 90500 ms shows as 90.
		return TextFactory.getText("LegacyTestPlan.description", getStartingUsersHint(), _exponential_vus > 0 ? _exponential_vus : _ramp_vus,
				_ramp_milliseconds / 1000, _hold_milliseconds / 1000, _maximum_vus, _loadtest_milliseconds / 1000);
	}

	// ====== the values the ramp editors remember between uses

	public static long getValueFromKey(String key, long default_value) {
		return SystemProperties.getInstance().getRememberedValue(KEY_PREFIX + key, default_value);
	}

	public static void setValueFromKey(String key, long value) {
		SystemProperties.getInstance().setRememberedValue(KEY_PREFIX + key, value);
	}

	// ====== settings

	public void setLoadtestMilliseconds(long milliseconds) {
		_loadtest_milliseconds = milliseconds;
	}

	public long getRampMilliseconds() {
		return _ramp_milliseconds;
	}

	public void setRampMilliseconds(long milliseconds) {
		_ramp_milliseconds = milliseconds;
	}

	public long getHoldMilliseconds() {
		return _hold_milliseconds;
	}

	public void setHoldMilliseconds(long milliseconds) {
		_hold_milliseconds = milliseconds;
	}

	public long getInitialVUs() {
		return _initial_vus;
	}

	public void setInitialVUs(long users) {
		_initial_vus = users;
	}

	public long getRampVUs() {
		return _ramp_vus;
	}

	public void setRampVUs(long users) {
		_ramp_vus = users;
	}

	public long getExponentialVUs() {
		return _exponential_vus;
	}

	public void setExponentialVUs(long users) {
		_exponential_vus = users;
	}

	public long getMaximumVUs() {
		return _maximum_vus;
	}

	public void setMaximumVUs(long users) {
		_maximum_vus = users;
	}

	private static final String KEY_PREFIX = "testplan.legacy.";

	private long _loadtest_milliseconds = DEFAULT_LOADTEST_MILLISECONDS;
	private long _ramp_milliseconds = DEFAULT_RAMP_MILLISECONDS;
	private long _hold_milliseconds;
	private long _initial_vus = DEFAULT_INITIAL_VUS;
	private long _ramp_vus = DEFAULT_INITIAL_VUS;
	private long _exponential_vus;
	private long _maximum_vus;

	private static final long DEFAULT_LOADTEST_MILLISECONDS = 600000L;
	private static final long DEFAULT_RAMP_MILLISECONDS = 60000L;
	private static final long DEFAULT_INITIAL_VUS = 10;
}
