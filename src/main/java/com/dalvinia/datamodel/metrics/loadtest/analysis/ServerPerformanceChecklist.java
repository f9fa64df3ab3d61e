/*
 * Holds the built-in overload thresholds of the server checks, keyed by metric id, and looks up a
 * check's display text.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.webperfcenter.util.TextFactory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The checks of the server performance checklist: a server metric and the threshold above which
 * the server is reported as overloaded. A check's id is its metric's id.
 */
public class ServerPerformanceChecklist
{
	static final Map<String, Long> DEFAULT_THRESHOLDS;

	static
	{
		// Insertion order is kept, so lists of checks show CPU, memory, disk usage and then disk
		// queue length. The map is wrapped read-only, so callers cannot change the defaults.
		Map<String, Long> thresholds = new LinkedHashMap<String, Long>();
		thresholds.put(PredefinedMetricDefinition.CPU_PCT.getId(), 80L);
		thresholds.put(PredefinedMetricDefinition.MEMORY_PCT.getId(), 80L);
		thresholds.put(PredefinedMetricDefinition.DISK_USAGE_PCT.getId(), 90L);
		thresholds.put(PredefinedMetricDefinition.DISK_QUEUE_LENGTH.getId(), 2L);
		DEFAULT_THRESHOLDS = Collections.unmodifiableMap(thresholds);
	}

	/**
	 * The display name of the check.
	 */
	public static String getName(String id)
	{
		// The text key is the prefix plus the id, so a new check needs a matching text entry.
		return TextFactory.getText("ServerPerformanceChecklist." + id);
	}
}
