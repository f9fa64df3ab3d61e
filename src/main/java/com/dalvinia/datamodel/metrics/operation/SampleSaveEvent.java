/*
 * Carries one sample, its target set and a scheduling priority until the storage thread runs it.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;

/**
 * Adds one sample to a metric set when the storage service runs it.
 */
public class SampleSaveEvent implements Runnable
{
	public SampleSaveEvent(SaveSchedulingPriority priority, ISample sample, IMetricSet set)
	{
		_priority = priority;
		_sample = sample;
		_set = set;
	}

	public SaveSchedulingPriority getPriority()
	{
		return _priority;
	}

	public void run()
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			// Holding the modification lock keeps the add from overlapping listener changes and
			// other work on the sets that takes the same lock.
			_set.addSample(_sample);
		}
	}

	private final SaveSchedulingPriority _priority;
	private final ISample _sample;
	private final IMetricSet _set;
}
