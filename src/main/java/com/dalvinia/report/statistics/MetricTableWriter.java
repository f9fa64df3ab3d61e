/*
 * Writes one CSV file per call of write: an optional title row, then for each metric set either
 * its samples or one row of averages per user level. definitions and sets are parallel lists
 * matched by index. Every writer column appears in each row, even where a set lacks that metric.
 */
package com.dalvinia.report.statistics;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.webperfcenter.util.TextFactory;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes metric sets as CSV, either every sample (time series) or the average of each numeric
 * metric per user level. Each row starts with the name of its set.
 */
class MetricTableWriter
{
	MetricTableWriter(ExportConfiguration config, List<MetricDefinition> columns)
	{
		_config = config;
		_columns = columns;
	}

	void write(List<MetricSetDefinition> definitions, List<IMetricSet> sets, List<UserLevel> levels) throws IOException
	{
		// Creates the file or truncates an existing one, and writes UTF-8.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(Files.newOutputStream(_config.getDestination().toPath()), StandardCharsets.UTF_8)))
		{
			boolean aggregate = _config.getFormat() == ExportFormat.USER_LEVEL_AGGREGATE;
			if (_config.isIncludeHeaders())
			{
				List<String> titles = new ArrayList<String>();
				titles.add(TextFactory.getText("MetricExport.set"));
				if (aggregate)
					titles.add(TextFactory.getText("MetricExport.users"));
				for (MetricDefinition column : _columns)
					titles.add(column.getName());
				out.println(line(titles));
			}
			// A null set at an index writes no rows for that definition; sets must be at least as
			// long as definitions.
			for (int i = 0; i < definitions.size(); i++)
			{
				if (sets.get(i) == null)
					continue;
				if (aggregate)
					writeAggregates(out, definitions.get(i), sets.get(i), levels);
				else
					writeSamples(out, definitions.get(i), sets.get(i));
			}
			// PrintWriter does not throw on a failed write, so its error flag is checked once at
			// the end and turned into an IOException.
			if (out.checkError())
				throw new IOException("Unable to write " + _config.getDestination());
		}
	}

	private void writeSamples(PrintWriter out, MetricSetDefinition definition, IMetricSet set)
	{
		for (ISample sample : new ArrayList<ISample>(set.getSampleList()))
		{
			List<String> cells = new ArrayList<String>();
			cells.add(definition.getName());
			for (MetricDefinition column : _columns)
			{
				int index = definition.findDefinitionIndex(column);
				Object value = index < 0 ? null : sample.getMetric(index);
				// Numbers are written with toString to keep full precision, so a Double of 0.5
				// gives 0.5. Anything else, including the null that a missing column yields, goes
				// through the column's renderer with PlainContext.
				cells.add(value instanceof Number ? value.toString() : column.getRenderer().render(value, PlainContext.INSTANCE));
			}
			out.println(line(cells));
		}
	}

	private void writeAggregates(PrintWriter out, MetricSetDefinition definition, IMetricSet set, List<UserLevel> levels)
	{
		int time_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
		// Without an elapsed time metric no sample can be placed in a level, so the set writes no
		// rows at all.
		if (time_index < 0)
			return;
		for (UserLevel level : levels)
		{
			List<String> cells = new ArrayList<String>();
			cells.add(definition.getName());
			cells.add(Integer.toString(level.getUsers()));
			for (MetricDefinition column : _columns)
				cells.add(average(definition, set, column, time_index, level));
			out.println(line(cells));
		}
	}

	/**
	 * The average of the metric over the samples taken during the level, or an empty cell.
	 */
	static String average(MetricSetDefinition definition, IMetricSet set, MetricDefinition column, int time_index, UserLevel level)
	{
		// Returns an empty cell when the set lacks the metric, the metric is not numeric, or no
		// sample falls in the level.
		int index = definition.findDefinitionIndex(column);
		if (index < 0 || !column.isNumeric())
			return "";
		double sum = 0;
		int count = 0;
		for (ISample sample : new ArrayList<ISample>(set.getSampleList()))
		{
			Object time = sample.getMetric(time_index);
			Object value = sample.getMetric(index);
			// A sample counts only when both its time and its value are numbers and the level
			// contains its time. Example: samples (1000, 2.0), (2000, 4.0) and (9000, 6.0), with a
			// level that contains 1000 and 2000 but not 9000, average to 3.0.
			if (time instanceof Number && value instanceof Number && level.contains(((Number) time).longValue()))
			{
				sum += ((Number) value).doubleValue();
				count++;
			}
		}
		return count == 0 ? "" : Double.toString(sum / count);
	}

	private static String line(List<String> cells)
	{
		StringBuilder line = new StringBuilder();
		for (String cell : cells)
		{
			if (line.length() > 0)
				line.append(',');
			// A cell holding a comma, a double quote or a newline is wrapped in quotes with its
			// inner quotes doubled, so x,"y" is written as "x,""y"""; empty cells and all other
			// cells are written as they are.
			if (cell.indexOf(',') >= 0 || cell.indexOf('"') >= 0 || cell.indexOf('\n') >= 0)
				line.append('"').append(cell.replace("\"", "\"\"")).append('"');
			else
				line.append(cell);
		}
		return line.toString();
	}

	private final ExportConfiguration _config;
	private final List<MetricDefinition> _columns;
}
