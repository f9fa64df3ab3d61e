/*
 * Holds a maximum failure proportion and lets callers pick such a goal out of a mixed collection
 * of goals; a rate of 1 or more counts as no goal.
 */
package com.dalvinia.datamodel.goals;

import java.io.Serializable;

/**
 * A page or transaction should fail in no more than a proportion of its runs (0.05 = 5%).
 */
public class FailureRateGoal implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The last rate the user entered, as a proportion; negative for none yet. */
	public static float LAST_ENTERED = -1f;

	public FailureRateGoal(float max_rate)
	{
		_max_rate = max_rate;
	}

	/**
	 * The failure rate goal among the goals, or null.
	 */
	public static FailureRateGoal find(Iterable<?> goals)
	{
		if (goals == null)
			return null;
		// Returns the first FailureRateGoal in iteration order and ignores any later ones; an
		// empty or null collection gives null.
		for (Object goal : goals)
			if (goal instanceof FailureRateGoal)
				return (FailureRateGoal) goal;
		return null;
	}

	public float getMaxRate()
	{
		return _max_rate;
	}

	/**
	 * A rate of 100% or more allows every failure, so it checks nothing.
	 */
	public boolean isNoOp()
	{
		return _max_rate >= 1f;
	}

	private final float _max_rate;
}
