/*
 * Describes one metric column by a string id. Its display text is looked up from keys built on
 * that id, and it carries a numeric flag and the renderer for its values.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.MetricRenderer;
import com.webperfcenter.util.TextFactory;

import java.io.Serializable;

/**
 * What one column of a metric set measures: an id, a name and description (text keys), whether
 * its values are numbers, and the renderer that shows them. Definitions are equal by id.
 */
public class MetricDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public MetricDefinition(String id, boolean numeric, MetricRenderer renderer)
	{
		_id = id;
		_numeric = numeric;
		_renderer = renderer;
	}

	public String getId()
	{
		return _id;
	}

	public String getName()
	{
		// The key is MetricDefinition.<id>.name, so a new id needs matching text entries.
		return TextFactory.getText("MetricDefinition." + _id + ".name");
	}

	public String getDescription()
	{
		return TextFactory.getText("MetricDefinition." + _id + ".description");
	}

	public boolean isNumeric()
	{
		return _numeric;
	}

	public MetricRenderer getRenderer()
	{
		return _renderer;
	}

	public boolean equals(Object other)
	{
		// Only the id is compared, so two definitions with the same id but different renderers
		// count as equal in lists and maps; hashCode uses the id to match.
		return other instanceof MetricDefinition && ((MetricDefinition) other)._id.equals(_id);
	}

	public int hashCode()
	{
		return _id.hashCode();
	}

	public String toString()
	{
		return _id;
	}

	private final String _id;
	private final boolean _numeric;
	private final MetricRenderer _renderer;
}
