/*
 * An in-memory, serializable list of samples for one set id, guarded by a lock on the sample list.
 * Listeners are notified after each append. They are transient and created lazily, so a set read
 * back from a file starts with none.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A metric set kept in memory and stored with its result; its listeners hear of each new sample.
 */
public class MetricSet implements IMetricSet, Serializable
{
	private static final long serialVersionUID = 1L;

	public MetricSet(int set_id)
	{
		_set_id = set_id;
	}

	public int getSetId()
	{
		return _set_id;
	}

	public int getNumberSamples()
	{
		synchronized (_samples)
		{
			return _samples.size();
		}
	}

	public ISample getSample(int index)
	{
		synchronized (_samples)
		{
			return _samples.get(index);
		}
	}

	public ISample getLastSample()
	{
		synchronized (_samples)
		{
			return _samples.isEmpty() ? null : _samples.get(_samples.size() - 1);
		}
	}

	/**
	 * The samples added so far; later samples are not in the list.
	 */
	public List<ISample> getSampleList()
	{
		synchronized (_samples)
		{
			return Collections.unmodifiableList(new ArrayList<ISample>(_samples));
		}
	}

	public void addSample(ISample sample)
	{
		synchronized (_samples)
		{
			_samples.add(sample);
		}
		// Listeners run after the lock is released, so they may read the set freely; the
		// copy-on-write list lets listeners be added or removed during this loop.
		for (MetricSetListener listener : listeners())
			listener.sampleAdded(this, sample);
	}

	public void retainMetrics(List<Integer> indexes)
	{
		synchronized (_samples)
		{
			// Rebuilds each sample with the chosen indexes as its new positions: with indexes [0,
			// 2], old values 0 and 2 become new values 0 and 1.
			for (int i = 0; i < _samples.size(); i++)
			{
				Sample kept = new Sample(indexes.size());
				for (int j = 0; j < indexes.size(); j++)
					kept.setMetric(j, _samples.get(i).getMetric(indexes.get(j)));
				_samples.set(i, kept);
			}
		}
	}

	public void addMetricSetListener(MetricSetListener listener)
	{
		if (!listeners().contains(listener))
			listeners().add(listener);
	}

	public void removeMetricSetListener(MetricSetListener listener)
	{
		listeners().remove(listener);
	}

	private synchronized List<MetricSetListener> listeners()
	{
		// The field is transient, so it is null after deserialization and gets rebuilt here.
		if (_listeners == null)
			_listeners = new CopyOnWriteArrayList<MetricSetListener>();
		return _listeners;
	}

	private final int _set_id;
	private final List<ISample> _samples = new ArrayList<ISample>();
	private transient List<MetricSetListener> _listeners;
}
