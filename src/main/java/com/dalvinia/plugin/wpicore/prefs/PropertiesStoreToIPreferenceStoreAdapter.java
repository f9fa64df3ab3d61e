/*
 * Reads and writes an IPreferenceStore through PropertiesStore, registering the caller's default
 * on each read so that a missing value resolves to it.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.util.PropertiesStore;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Adapts an eclipse IPreferenceStore to the PropertiesStore interface.
 */
public class PropertiesStoreToIPreferenceStoreAdapter implements PropertiesStore
	{
	private IPreferenceStore _prefs_store;
	
	public PropertiesStoreToIPreferenceStoreAdapter(IPreferenceStore prefs_store)
	{
		_prefs_store = prefs_store;
	}
	
	public int getIntProperty(String name, int default_value)
		{
			// Each read overwrites the store's default for the name: getIntProperty("x", 5) with
			// nothing stored returns 5, and a later getIntProperty("x", 7) returns 7.
			_prefs_store.setDefault(name, default_value);
			return  _prefs_store.getInt(name);
		}

	public void setIntProperty(String name, int value)
		{
			_prefs_store.setValue(name, value);
		}

	public boolean getBooleanProperty(String name, boolean default_value)
		{
			_prefs_store.setDefault(name, default_value);
			return _prefs_store.getBoolean(name);
		}

	public void setBooleanProperty(String name, boolean value)
		{
			_prefs_store.setValue(name, value);
		}


	public String getStringProperty(String name, String default_value)
		{
			_prefs_store.setDefault(name, default_value);
			return _prefs_store.getString(name);
		}

	public void setStringProperty(String name, String value)
		{
			_prefs_store.setValue(name, value);
		}
	
	public void removeProperty(String name)
	{
		// Reverts to whatever default a getter registered most recently; if none was registered,
		// the store's built-in default for that type applies.
		_prefs_store.setToDefault(name);
	}

	}
