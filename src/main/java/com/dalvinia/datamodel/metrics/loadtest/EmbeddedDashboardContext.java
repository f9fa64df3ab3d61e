/*
 * Keeps one process-wide registry of load test results, keyed by test id, along with the id of the
 * default result. All access goes through synchronized methods on the single shared instance. The
 * insertion order of the map decides which result becomes the default after the current default is
 * removed.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.repository.Repository;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The results the embedded metrics dashboard may serve, by test id. The default one is the result
 * served when a request names none: the last registered or promoted.
 */
public class EmbeddedDashboardContext
{
	private static final EmbeddedDashboardContext INSTANCE = new EmbeddedDashboardContext();

	public static EmbeddedDashboardContext getInstance()
	{
		return INSTANCE;
	}

	public synchronized void setLoadtestResult(String test_id, Repository repository, LoadtestResult result)
	{
		// Removing the id first moves a re-registered id to the end of the insertion order,
		// because put on an existing key keeps its old position; the result then counts as the
		// latest registered.
		_results.remove(test_id);
		_results.put(test_id, result);
		_default_id = test_id;
	}

	public synchronized LoadtestResult getLoadtestResult()
	{
		return _default_id == null ? null : _results.get(_default_id);
	}

	public synchronized void promoteToDefault(String test_id)
	{
		if (_results.containsKey(test_id))
			_default_id = test_id;
	}

	/**
	 * Forgets the result; when it was the default, the last registered one left becomes the default.
	 */
	public synchronized void removeLoadtestResult(String test_id)
	{
		_results.remove(test_id);
		if (test_id != null && test_id.equals(_default_id))
		{
			_default_id = null;
			// Iterating to the end leaves the last remaining key in insertion order as the
			// default; an empty map leaves the default null, so getLoadtestResult returns null.
			for (String id : _results.keySet())
				_default_id = id;
		}
	}

	private final Map<String, LoadtestResult> _results = new LinkedHashMap<String, LoadtestResult>();
	private String _default_id;
}
