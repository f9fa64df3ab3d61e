/*
 * Base of the page and transaction duration goals: check compares a measured duration with the
 * stored maximum and reports a failure only when it is exceeded, unless a subclass declares itself
 * a no-op.
 */
package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * A performance goal: the element (page or transaction) should complete within a maximum
 * duration, in milliseconds. A no-op goal checks nothing.
 */
public abstract class DurationGoal implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected DurationGoal(int max_duration)
	{
		_max_duration = max_duration;
	}

	public int getMaxDuration()
	{
		return _max_duration;
	}

	public boolean isNoOp()
	{
		return false;
	}

	/**
	 * The failure when the measured duration exceeds the goal, or null when the goal is met.
	 */
	public PerformanceGoalFailure check(long duration)
	{
		// Equal counts as met: with a 2000 ms goal, 2000 passes and 2001 fails.
		if (isNoOp() || duration <= _max_duration)
			return null;
		return new PerformanceGoalFailure(this, duration);
	}

	private final int _max_duration;
}
