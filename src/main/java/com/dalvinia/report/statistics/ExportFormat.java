/*
 * The two export layouts MetricTableWriter chooses between. Each carries a file name suffix, which
 * is empty for TIME_SERIES, so its names stay unchanged.
 */
package com.dalvinia.report.statistics;

/**
 * How metrics are exported: every sample, or the averages at each user level.
 */
public enum ExportFormat
{
	TIME_SERIES(""),
	USER_LEVEL_AGGREGATE("-by-user-level");

	private ExportFormat(String suffix)
	{
		_suffix = suffix;
	}

	/**
	 * What is added to an export file's name for this format.
	 */
	public String getFilenameSuffix()
	{
		return _suffix;
	}

	private final String _suffix;
}
