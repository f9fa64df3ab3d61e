/*
 * Holds the ordered metric list of one set, whose positions are the sample indexes, and walks a
 * tree of child set definitions that subclasses supply through getChildren. Searches run depth
 * first and check this node before its children. Pruning metrics must change the definition and
 * its samples together, so removeDefinitionsExcept passes the old positions on to the set.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Describes one metric set: its id, its name and the metrics of its samples, by index. A set
 * definition may group child set definitions (profile entries below the test summary, pages below
 * an entry, transactions below a page).
 */
public class MetricSetDefinition implements Serializable
{
	private static final long serialVersionUID = 1L;

	public MetricSetDefinition(int set_id, String name)
	{
		_set_id = set_id;
		_name = name;
	}

	public int getSetId()
	{
		return _set_id;
	}

	public String getName()
	{
		return _name;
	}

	public void addDefinition(MetricDefinition definition)
	{
		_definitions.add(definition);
	}

	public MetricDefinition getDefinition(int index)
	{
		// Out-of-range indexes give null rather than an exception.
		return index >= 0 && index < _definitions.size() ? _definitions.get(index) : null;
	}

	public List<MetricDefinition> getDefinitionList()
	{
		return Collections.unmodifiableList(_definitions);
	}

	public int getNumberDefinitions()
	{
		return _definitions.size();
	}

	/**
	 * The sample index of the metric, or -1 when this set does not have it.
	 */
	public int findDefinitionIndex(MetricDefinition definition)
	{
		// Matches by metric id, since MetricDefinition equality compares ids.
		return _definitions.indexOf(definition);
	}

	/**
	 * Drops the metrics other than the given ones (the elapsed time always stays) from this
	 * definition and from the samples of its set.
	 */
	public void removeDefinitionsExcept(Collection<? extends MetricDefinition> kept, IMetricSet set)
	{
		List<Integer> indexes = new ArrayList<Integer>();
		List<MetricDefinition> definitions = new ArrayList<MetricDefinition>();
		// Example: with [ELAPSED_TIME, HITS, CPU_PCT] and kept {CPU_PCT}, the indexes become [0,
		// 2] and the definitions [ELAPSED_TIME, CPU_PCT].
		for (int i = 0; i < _definitions.size(); i++)
		{
			MetricDefinition definition = _definitions.get(i);
			if (kept.contains(definition) || definition.equals(PredefinedMetricDefinition.ELAPSED_TIME))
			{
				indexes.add(i);
				definitions.add(definition);
			}
		}
		// The indexes were taken from the old list above, before it is cleared; a null set changes
		// only the definition.
		_definitions.clear();
		_definitions.addAll(definitions);
		if (set != null)
			set.retainMetrics(indexes);
	}

	/**
	 * The position of a child set definition, or -1.
	 */
	public int getDefinitionIndex(MetricSetDefinition child)
	{
		return getChildren().indexOf(child);
	}

	/**
	 * This set definition or the descendant with the set id, or null.
	 */
	public MetricSetDefinition findDefinition(int set_id)
	{
		if (_set_id == set_id)
			return this;
		for (MetricSetDefinition child : getChildren())
		{
			MetricSetDefinition found = child.findDefinition(set_id);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The definition, this one or one below it, that holds the given definition as a child; or null.
	 */
	public MetricSetDefinition findParentOf(MetricSetDefinition definition)
	{
		for (MetricSetDefinition child : getChildren())
		{
			// Compared by identity, so only this exact child instance matches.
			if (child == definition)
				return this;
			MetricSetDefinition parent = child.findParentOf(definition);
			if (parent != null)
				return parent;
		}
		return null;
	}

	/**
	 * Removes the set definition wherever it is below this one; returns whether it was found.
	 */
	public boolean removeSetDefinition(MetricSetDefinition definition)
	{
		// Checks the direct children first, then each subtree, and stops at the first removal.
		if (getChildren().remove(definition))
			return true;
		for (MetricSetDefinition child : getChildren())
			if (child.removeSetDefinition(definition))
				return true;
		return false;
	}

	/**
	 * This definition and all below it.
	 */
	public List<MetricSetDefinition> getAllDefinitions()
	{
		List<MetricSetDefinition> all = new ArrayList<MetricSetDefinition>();
		all.add(this);
		for (MetricSetDefinition child : getChildren())
			all.addAll(child.getAllDefinitions());
		return all;
	}

	/**
	 * The child set definitions, as a live list.
	 */
	protected List<? extends MetricSetDefinition> getChildren()
	{
		// Leaves have no children; subclasses return their own list, which removeSetDefinition
		// changes in place.
		return Collections.emptyList();
	}

	public String toString()
	{
		return _name + " (" + _set_id + ")";
	}

	private final int _set_id;
	private final String _name;
	private final List<MetricDefinition> _definitions = new ArrayList<MetricDefinition>();
}
