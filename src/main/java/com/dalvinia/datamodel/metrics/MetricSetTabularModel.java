/*
 * Turns a metric set and its definition into a table, with one row per sample and columns given by
 * a list of metric definitions. Titles and descriptions come from the definitions and ignore the
 * context, and no column has a footer.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.TabularDataProvider;

import java.util.List;

/**
 * A metric set shown as a table: one row per sample, one column per chosen metric.
 */
public abstract class MetricSetTabularModel implements TabularDataProvider
{
	protected MetricSetTabularModel(MetricSetDefinition set_def, IMetricSet set, List<MetricDefinition> columns)
	{
		_set_def = set_def;
		_set = set;
		_columns = columns;
	}

	public MetricDefinition getMetricDefinition(int col)
	{
		return _columns.get(col);
	}

	public int getNumberColumns()
	{
		return _columns.size();
	}

	public int getNumberRows()
	{
		return _set == null ? 0 : _set.getNumberSamples();
	}

	public String getColumnTitle(int col, MetricRenderingContext context)
	{
		return _columns.get(col).getName();
	}

	public String getColumnDescription(int col, MetricRenderingContext context)
	{
		return _columns.get(col).getDescription();
	}

	public boolean isColumnNumeric(int col)
	{
		return _columns.get(col).isNumeric();
	}

	public String getColumnFooter(int col, MetricRenderingContext context)
	{
		return null;
	}

	public String getValue(int row, int col, MetricRenderingContext context)
	{
		return getValue(_set.getSample(row), col, context);
	}

	/**
	 * The rendered value of the column's metric in the sample.
	 */
	public String getValue(ISample sample, int col, MetricRenderingContext context)
	{
		MetricDefinition metric = _columns.get(col);
		// The column's sample index is looked up in the set definition each time, so the column
		// order need not match the sample layout; a metric missing from the definition is rendered
		// from null.
		int index = _set_def.findDefinitionIndex(metric);
		Object value = index < 0 ? null : sample.getMetric(index);
		return metric.getRenderer().render(value, context);
	}

	private final MetricSetDefinition _set_def;
	private final IMetricSet _set;
	private final List<MetricDefinition> _columns;
}
