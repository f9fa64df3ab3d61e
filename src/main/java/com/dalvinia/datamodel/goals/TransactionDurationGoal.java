/*
 * Transaction duration goal, kept separate from page goals by type; LAST_ENTERED is one static
 * value shared by the whole program.
 */
package com.dalvinia.datamodel.goals;

/**
 * A transaction should complete within a maximum duration.
 */
public class TransactionDurationGoal extends DurationGoal
{
	private static final long serialVersionUID = 1L;

	/** The last transaction goal the user entered, in milliseconds; -1 for none yet. */
	public static int LAST_ENTERED = -1;

	public TransactionDurationGoal(int max_duration)
	{
		super(max_duration);
	}
}
