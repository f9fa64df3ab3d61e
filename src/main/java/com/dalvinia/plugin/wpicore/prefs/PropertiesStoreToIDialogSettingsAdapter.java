/*
 * Lets code that expects a PropertiesStore read and write a JFace IDialogSettings section,
 * returning the caller's default whenever a key has no value.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.dalvinia.util.PropertiesStore;

import org.eclipse.jface.dialogs.IDialogSettings;

public class PropertiesStoreToIDialogSettingsAdapter implements PropertiesStore
	{
		private IDialogSettings _settings;
		
		public PropertiesStoreToIDialogSettingsAdapter(IDialogSettings dialog_settings)
			{
				_settings = dialog_settings;
			}
		
		public int getIntProperty(String name, int default_value)
		{
			try
				{
					// getInt throws NumberFormatException when the key is missing or holds
					// non-numeric text, and both cases return default_value.
					return _settings.getInt(name);
				}
			catch (NumberFormatException e)
				{
					return default_value;
				}
		}

		public void setIntProperty(String name, int value)
		{
			_settings.put(name, value);
		}

		public boolean getBooleanProperty(String name, boolean default_value)
		{
			String value = _settings.get(name);
			// Only a missing key gives the default; a value that is present is interpreted by
			// getBoolean.
			if (value == null)
			{
				return default_value;
			}
			else
			{
				return _settings.getBoolean(name);
			}
		}

		public void setBooleanProperty(String name, boolean value)
		{
			_settings.put(name, value);
		}

		public String getStringProperty(String name, String default_value)
		{
			String value = _settings.get(name);
			if (value == null)
				return default_value;
			return value;
		}

		public void setStringProperty(String name, String value)
		{
			_settings.put(name, value);
		}
		
		public void removeProperty(String name)
		{
			// Stores null under the name, so every getter afterwards finds no value and returns
			// its default.
			setStringProperty(name, null);
		}
	}
