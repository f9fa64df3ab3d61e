/*
 * A page goal that never fails; its zero maximum is never compared.
 */
package com.dalvinia.datamodel.goals;

/**
 * Pages have no duration goal.
 */
public class NoPageDurationGoal extends PageDurationGoal
{
	private static final long serialVersionUID = 1L;

	public NoPageDurationGoal()
	{
		super(0);
	}

	public boolean isNoOp()
	{
		return true;
	}
}
