/*
 * Records a goal and the duration that exceeded it, and renders both as duration strings into a
 * localized message: the measured time first, then the maximum.
 */
package com.dalvinia.datamodel.goals;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

/**
 * A duration goal that a measured duration exceeded.
 */
public class PerformanceGoalFailure
{
	public PerformanceGoalFailure(DurationGoal goal, long duration)
	{
		_goal = goal;
		_duration = duration;
	}

	public String getDescription()
	{
		return TextFactory.getText("PerformanceGoalFailure.description", DateUtil.toDurationString(_duration, 2),
			DateUtil.toDurationString(_goal.getMaxDuration(), 2));
	}

	private final DurationGoal _goal;
	private final long _duration;
}
