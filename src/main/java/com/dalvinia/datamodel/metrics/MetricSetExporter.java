/*
 * Hands the table to CsvStatsExporter, which writes it to the file; I/O errors pass to the caller.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.CsvStatsExporter;

import java.io.File;
import java.io.IOException;

/**
 * Writes a metric set table to a CSV file.
 */
public class MetricSetExporter
{
	public MetricSetExporter(MetricSetTabularModel table)
	{
		_table = table;
	}

	public void export(File file) throws IOException
	{
		new CsvStatsExporter(_table).export(file);
	}

	private final MetricSetTabularModel _table;
}
