/*
 * Gives a sample's value for a metric index taken from its set definition.
 */
package com.dalvinia.datamodel.metrics;

/**
 * One sample of a metric set: a value for each metric of the set definition, by index.
 */
public interface ISample
{
	Object getMetric(int index);
}
