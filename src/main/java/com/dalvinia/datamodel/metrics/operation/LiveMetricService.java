/*
 * Tracks which live service views should read from: the running test's once it is activated, or
 * else a lazily built background one. Each service wraps a test result's metric set map, prepared
 * at construction with the sets of the test summary definition. Views register listeners on those
 * sets under the storage service's modification lock, the same lock that sample saves hold.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;

/**
 * The samples of the test that is running, as they arrive, for live views and charts: the sets of
 * its result. One service is active at a time; views subscribe to its sets.
 */
public class LiveMetricService
{
	/**
	 * The running test's service, or the background one that collects samples while no test runs.
	 */
	public static LiveMetricService getActiveInstance()
	{
		// The volatile field is read only once, so a deactivation between the check and the return
		// can't turn the answer into null.
		LiveMetricService active = _active;
		return active != null ? active : getBackgroundInstance();
	}

	/**
	 * The service that collects samples while no test runs (the enabled engines' and servers').
	 */
	public static synchronized LiveMetricService getBackgroundInstance()
	{
		if (_background == null)
			_background = new LiveMetricService(new LoadtestResult(new LoadProfile(TextFactory.getText("LiveMetricService.background")), null, null)); //$NON-NLS-1$
		return _background;
	}

	public LiveMetricService(LoadtestResult test)
	{
		_test = test;
		_live_sets = test.getMetricSetMap();
		_live_sets.prepareSets(test.getDefinition().getTestSummaryDefinition());
	}

	/**
	 * Makes this the active service.
	 */
	public void activate()
	{
		// Replaces any active service without deactivating it, so the last call wins.
		_active = this;
	}

	/**
	 * Ends this service being the active one.
	 */
	public void deactivate()
	{
		// Clears the field only if no other service has been activated since, so a late deactivate
		// of an old service leaves the new one in place.
		if (_active == this)
			_active = null;
	}

	public LoadtestResult getTest()
	{
		return _test;
	}

	public MetricSetMap getLiveSetMap()
	{
		return _live_sets;
	}

	public void subscribeTo(int set_id, MetricSetListener listener)
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			// Creates the set if it isn't there yet, so views can subscribe before its first
			// sample arrives.
			_live_sets.getOrCreateSet(set_id).addMetricSetListener(listener);
		}
	}

	public void subscribeTo(EngineMetricSetDefinition definition, MetricSetListener listener)
	{
		subscribeTo(definition.getSetId(), listener);
	}

	public void unsubscribeFrom(int set_id, MetricSetListener listener)
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			// Unsubscribing from a set that was never created does nothing.
			if (_live_sets.getSet(set_id) != null)
				_live_sets.getSet(set_id).removeMetricSetListener(listener);
		}
	}

	private static volatile LiveMetricService _active;
	private static LiveMetricService _background;

	private final LoadtestResult _test;
	private final MetricSetMap _live_sets;
}
