/*
 * Page duration goal, kept apart from transaction goals by type; LAST_ENTERED is one value shared
 * by all instances.
 */
package com.dalvinia.datamodel.goals;

/**
 * A page should complete within a maximum duration.
 */
public class PageDurationGoal extends DurationGoal
{
	private static final long serialVersionUID = 1L;

	/** The last page goal the user entered, in milliseconds; -1 for none yet. */
	public static int LAST_ENTERED = -1;

	public PageDurationGoal(int max_duration)
	{
		super(max_duration);
	}
}
