/*
 * A transaction goal that always passes: check stops at isNoOp before it reads the zero maximum.
 */
package com.dalvinia.datamodel.goals;

/**
 * Transactions have no duration goal.
 */
public class NoTransactionDurationGoal extends TransactionDurationGoal
{
	private static final long serialVersionUID = 1L;

	public NoTransactionDurationGoal()
	{
		super(0);
	}

	public boolean isNoOp()
	{
		return true;
	}
}
