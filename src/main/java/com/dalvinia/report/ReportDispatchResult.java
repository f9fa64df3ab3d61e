package com.dalvinia.report;

/**
 * What running a report action gave.
 */
public interface ReportDispatchResult
{
	/**
	 * The value the action produced (for a help action, the help id), or null.
	 */
	Object getResult();
}
