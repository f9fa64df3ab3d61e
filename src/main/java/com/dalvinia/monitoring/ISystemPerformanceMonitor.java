package com.dalvinia.monitoring;

/**
 * Reads the performance counters of a machine.
 */
public interface ISystemPerformanceMonitor {

	/** The counter's current value. */
	double getCounter(PredefinedCounterDescriptor counter) throws PerformanceMonitorException;
}
