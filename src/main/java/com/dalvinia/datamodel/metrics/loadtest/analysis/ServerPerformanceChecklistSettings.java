/*
 * Keeps one process-wide set of checklist thresholds, loaded lazily from a settings file and
 * falling back to the built-in defaults, and lets callers replace it as a whole. Editors copy the
 * global instance, change thresholds on the copy, and hand it to setSettings, which copies it
 * again and writes it out. Every access to an object's threshold map is synchronized on that
 * object.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.SettingsFile;
import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The thresholds of the server performance checklist, by check id. The global settings are stored;
 * editors work on a copy and hand it back with setSettings.
 */
public class ServerPerformanceChecklistSettings implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final SettingsFile STORE = new SettingsFile("ServerPerformanceChecklistSettings");
	private static ServerPerformanceChecklistSettings _instance;

	public ServerPerformanceChecklistSettings()
	{
		_values.putAll(ServerPerformanceChecklist.DEFAULT_THRESHOLDS);
	}

	public ServerPerformanceChecklistSettings(ServerPerformanceChecklistSettings other)
	{
		_values.putAll(other._values);
	}

	public static synchronized ServerPerformanceChecklistSettings getInstance()
	{
		if (_instance == null)
		{
			Object stored = STORE.read();
			// Anything not of this type, including nothing stored, yields the defaults. The object
			// returned is the shared one, so changing it directly alters the global thresholds
			// without storing them.
			_instance = stored instanceof ServerPerformanceChecklistSettings ? (ServerPerformanceChecklistSettings) stored
				: new ServerPerformanceChecklistSettings();
		}
		return _instance;
	}

	/**
	 * Makes the settings the global ones and stores them.
	 */
	public static synchronized void setSettings(ServerPerformanceChecklistSettings settings)
	{
		// The copy keeps the caller's object apart from the global one, so later edits to it
		// change neither memory nor disk. A failed write is only logged, and the new thresholds
		// still apply in memory.
		_instance = new ServerPerformanceChecklistSettings(settings);
		try
		{
			STORE.write(_instance);
		}
		catch (IOException e)
		{
			Debug.log.out("ServerPerformanceChecklistSettings.setSettings() - unable to store", e);
		}
	}

	/**
	 * Puts the built-in thresholds back as the global settings.
	 */
	public static void restore()
	{
		setSettings(new ServerPerformanceChecklistSettings());
	}

	public synchronized Enumeration<String> enumerateCheckIds()
	{
		// Iterates a snapshot of the ids, so removals during the loop don't disturb it.
		return Collections.enumeration(new java.util.ArrayList<String>(_values.keySet()));
	}

	/**
	 * The threshold of the check, or -1 when the check is not in the list.
	 */
	public synchronized long getCheckValue(String id)
	{
		Long value = _values.get(id);
		// A threshold stored as -1 reads the same as a missing check.
		return value == null ? -1 : value;
	}

	public synchronized void setCheckValue(String id, long value)
	{
		_values.put(id, value);
	}

	public synchronized void removeCheckValue(String id)
	{
		_values.remove(id);
	}

	private final Map<String, Long> _values = new LinkedHashMap<String, Long>();
}
