package com.dalvinia.plugin.wpicore;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;

/**
 * Implementation of AbstractPreferenceInitializer for the wpicore plugin so that default settings
 * can be written when necessary. Used to set some of Eclipse's built-in help preferences.
 * 
 */
public class DefaultWpiCorePrefs extends AbstractPreferenceInitializer {

	public void initializeDefaultPreferences() {
		initializeHelpPreferences();
	}
	
	private void initializeHelpPreferences() {
		// Values go into the default scope, so any value a user sets explicitly still takes
		// precedence.
		IScopeContext scope = new DefaultScope();
		IEclipsePreferences pref = scope.getNode(HELP_PLUGIN_ID);
		
		// Without the help plugin's preference node there is nothing to set.
		if(pref == null) {
			return;
		}
		//open html help in the external browser
		pref.putBoolean(ALWAYS_EXTERNAL_BROWSER_SETTING, true);
		// The dialog_infopop help default is set to true.
		pref.putBoolean(DIALOG_HELP_SETTINGS, true);
	}
	
	private static final String HELP_PLUGIN_ID ="org.eclipse.help.base";
	private static final String ALWAYS_EXTERNAL_BROWSER_SETTING = "always_external_browser";
	private static final String DIALOG_HELP_SETTINGS = "dialog_infopop";

}
