/*
 * One shared instance holds every registered report in a synchronized set with weak keys, so a
 * report nobody else references can be collected without a deregister call. Null reports are
 * ignored, and registering the same report twice keeps one entry.
 */
package com.dalvinia.report;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the reports that are shown, from their creation until their editor lets go of them. A
 * report no one holds any more is dropped by itself.
 */
public class ReportManager
{
	private static final ReportManager INSTANCE = new ReportManager();

	public static ReportManager getInstance()
	{
		return INSTANCE;
	}

	public synchronized void register(Report2 report)
	{
		if (report != null)
			_reports.add(report);
	}

	public synchronized void deregister(Report2 report)
	{
		if (report != null)
			_reports.remove(report);
	}

	private final Set<Report2> _reports = Collections.newSetFromMap(new WeakHashMap<Report2, Boolean>());
}
