/*
 * Contract for plan builders that return an ordered list of steps, plus hints of the starting
 * users and the total length; Step is the plain value type those lists hold.
 */
package com.webperfcenter.trainer.model.testplan;

import java.io.Serializable;
import java.util.List;

import com.dalvinia.util.Duration;

/** Makes the steps of a load test: how many virtual users run at which time. */
public interface ISteppedTestPlanFactory extends Cloneable, Serializable {

	/** The steps in order; together they last the total duration. */
	List<IHumanReadableTestPlanStep> createTestPlan();

	long getStartingUsersHint();

	Duration getTotalDurationHint();

	/**
	 * Redeclared public because Object.clone is protected, so holders of the interface can copy a
	 * plan.
	 */
	Object clone();

	/** A step of a plan. */
	public static class Step implements IHumanReadableTestPlanStep, Serializable {

		private static final long serialVersionUID = 1L;

		public Step(String name, long start_millis, long duration_millis, long users) {
			_name = name;
			_start = start_millis;
			_duration = duration_millis;
			_users = users;
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public long getStartTimeMillis() {
			return _start;
		}

		@Override
		public long getDurationMillis() {
			return _duration;
		}

		@Override
		public long getUserLevel() {
			return _users;
		}

		@Override
		public boolean isPaused() {
			return _paused;
		}

		/** The same step moved later by the milliseconds given. */
		Step shift(long millis, boolean paused) {
			// Builds a new step rather than changing this one; the harness uses it to move steps
			// later and to mark the running step as paused.
			Step step = new Step(_name, _start + millis, _duration, _users);
			step._paused = paused;
			return step;
		}

		@Override
		public String toString() {
			return _name + " @" + _start + "+" + _duration + ": " + _users;
		}

		private final String _name;
		private final long _start;
		private final long _duration;
		private final long _users;
		/**
		 * Not final, so shift can set it on the copy; a constructed step starts unpaused.
		 */
		private boolean _paused;
	}
}
