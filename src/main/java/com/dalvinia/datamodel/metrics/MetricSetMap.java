/*
 * Keeps the metric sets of a result keyed by set id, in insertion order, with every method
 * synchronized on the map object. Sets can be created ahead of time for a whole definition tree,
 * taken out for a subtree and later put back.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The metric sets of a result (or of live monitoring), by set id.
 */
public class MetricSetMap implements Serializable
{
	private static final long serialVersionUID = 1L;

	public synchronized IMetricSet getSet(int set_id)
	{
		return _sets.get(set_id);
	}

	/**
	 * The set with the id, created empty when there is none yet.
	 */
	public synchronized IMetricSet getOrCreateSet(int set_id)
	{
		IMetricSet set = _sets.get(set_id);
		if (set == null)
		{
			set = new MetricSet(set_id);
			_sets.put(set_id, set);
		}
		return set;
	}

	/**
	 * Creates the empty sets of the definition and of every definition below it.
	 */
	public synchronized void prepareSets(MetricSetDefinition definition)
	{
		// Existing sets are kept along with their samples; only missing ids get a new MetricSet.
		for (MetricSetDefinition each : definition.getAllDefinitions())
			getOrCreateSet(each.getSetId());
	}

	public synchronized int getNumberOfSets()
	{
		return _sets.size();
	}

	/**
	 * Takes out the sets of the definition and of every definition below it, and returns them.
	 */
	public synchronized Set<IMetricSet> removeSets(MetricSetDefinition definition)
	{
		Set<IMetricSet> removed = new LinkedHashSet<IMetricSet>();
		for (MetricSetDefinition each : definition.getAllDefinitions())
		{
			IMetricSet set = _sets.remove(each.getSetId());
			if (set != null)
				removed.add(set);
		}
		return removed;
	}

	/**
	 * Puts back sets taken out by removeSets, and returns them; a null argument puts back none.
	 */
	public synchronized Set<IMetricSet> restoreSets(Set<IMetricSet> sets)
	{
		Set<IMetricSet> restored = new LinkedHashSet<IMetricSet>();
		if (sets == null)
			return restored;
		for (IMetricSet set : sets)
		{
			// A restored set moves to the end of the iteration order and replaces any set that now
			// holds its id.
			_sets.put(set.getSetId(), set);
			restored.add(set);
		}
		return restored;
	}

	private final Map<Integer, IMetricSet> _sets = new LinkedHashMap<Integer, IMetricSet>();
}
