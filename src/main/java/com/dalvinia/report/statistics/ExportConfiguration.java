/*
 * Immutable settings of one metric export, read by MetricTableWriter. The format chooses between
 * sample rows and per-level averages, the destination is the file that is written, and the header
 * flag decides whether a title row comes first.
 */
package com.dalvinia.report.statistics;

import java.io.File;

/**
 * One export: its format, the destination file, the name of what is exported and whether a title
 * row is written.
 */
public class ExportConfiguration
{
	public ExportConfiguration(ExportFormat format, File destination, String name, boolean include_headers)
	{
		_format = format;
		_destination = destination;
		_name = name;
		_include_headers = include_headers;
	}

	public ExportFormat getFormat()
	{
		return _format;
	}

	public File getDestination()
	{
		return _destination;
	}

	public String getName()
	{
		return _name;
	}

	public boolean isIncludeHeaders()
	{
		return _include_headers;
	}

	private final ExportFormat _format;
	private final File _destination;
	private final String _name;
	private final boolean _include_headers;
}
