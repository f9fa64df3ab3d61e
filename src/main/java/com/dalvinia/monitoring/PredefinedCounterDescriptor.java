package com.dalvinia.monitoring;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * A performance counter of a machine, and the metric it is reported as.
 */
public class PredefinedCounterDescriptor {

	public static final PredefinedCounterDescriptor PROCESSOR_UTILIZATION = new PredefinedCounterDescriptor("PROCESSOR_UTILIZATION",
		PredefinedMetricDefinition.CPU_PCT);

	/** The metrics basic server monitoring reports; the others need the advanced mode's licence. */
	public static final Set<PredefinedMetricDefinition> LICENSE_INDEPENDENT_COUNTERS = Collections.unmodifiableSet(
		new LinkedHashSet<PredefinedMetricDefinition>(Arrays.asList(PredefinedMetricDefinition.CPU_PCT, PredefinedMetricDefinition.MEMORY_PCT,
			PredefinedMetricDefinition.DISK_USAGE_PCT, PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC,
			PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC)));

	private PredefinedCounterDescriptor(String name, PredefinedMetricDefinition metric) {
		_name = name;
		_metric = metric;
	}

	public PredefinedMetricDefinition getMetric() {
		return _metric;
	}

	@Override
	public String toString() {
		return _name;
	}

	private final String _name;
	private final PredefinedMetricDefinition _metric;
}
