/*
 * Works out the peak users and the total length from one createTestPlan call, then answers the
 * user level for any time by scanning the steps. Times before the offset give the users already
 * running.
 */
package com.webperfcenter.trainer.model.testplan;

import java.util.List;

/**
 * Works out the course of a test plan: the user level at each moment, the peak and the length.
 * An in-flight simulation starts from the time already run and the users already there.
 */
public class TestPlanSimulator {

	public TestPlanSimulator(ISteppedTestPlanFactory factory) {
		this(factory, 0, -1);
	}

	/** With extant_users >= 0, the plan continues at elapsed_millis from the users now running. */
	public TestPlanSimulator(ISteppedTestPlanFactory factory, long elapsed_millis, long extant_users) {
		_steps = factory.createTestPlan();
		_offset = elapsed_millis;
		long max = Math.max(0, extant_users);
		long end = 0;
		for (IHumanReadableTestPlanStep step : _steps) {
			max = Math.max(max, step.getUserLevel());
			end = Math.max(end, step.getStartTimeMillis() + step.getDurationMillis());
		}
		_max_users = max;
		// The length is the offset plus the latest step end; with offset 30000 and steps ending at
		// 120000 it is 150000.
		_elapsed = _offset + end;
		_extant_users = extant_users;
	}

	public long getMaxUsers() {
		return _max_users;
	}

	/** The length of the whole test in milliseconds. */
	public long getElapsedTime() {
		return _elapsed;
	}

	/** The users asked for at the time (milliseconds from the start of the test). */
	public long getUsersAt(long millis) {
		if (millis < _offset)
			return Math.max(0, _extant_users);
		long plan_time = millis - _offset;
		long users = 0;
		for (IHumanReadableTestPlanStep step : _steps) {
			// Steps are taken in start order: the last one started by the plan time wins, and
			// after the plan ends its level holds. Example: offset 30000 with steps at 0 (10) and
			// 60000 (20) gives, at 100000 ms, plan time 70000 and 20 users.
			if (step.getStartTimeMillis() > plan_time)
				break;
			users = step.getUserLevel();
		}
		return users;
	}

	public List<IHumanReadableTestPlanStep> getSteps() {
		return _steps;
	}

	private final List<IHumanReadableTestPlanStep> _steps;
	private final long _offset;
	private final long _extant_users;
	private final long _max_users;
	private final long _elapsed;
}
