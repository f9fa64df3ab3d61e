package com.dalvinia.report;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reports that are shown, from their creation until their editor lets go of them.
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
		if (report != null && !_reports.contains(report))
			_reports.add(report);
	}

	public synchronized void deregister(Report2 report)
	{
		_reports.remove(report);
	}

	public synchronized List<Report2> getReports()
	{
		return new ArrayList<Report2>(_reports);
	}

	private final List<Report2> _reports = new ArrayList<Report2>();
}
