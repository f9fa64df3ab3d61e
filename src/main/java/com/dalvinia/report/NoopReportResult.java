/*
 * Immutable ReportDispatchResult that only hands back the value it was given, which may be null.
 */
package com.dalvinia.report;

/**
 * The result of an action that changes nothing in the report, carrying the action's value.
 */
public class NoopReportResult implements ReportDispatchResult
{
	public NoopReportResult(Object result)
	{
		_result = result;
	}

	public Object getResult()
	{
		return _result;
	}

	private final Object _result;
}
