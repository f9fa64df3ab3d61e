package com.dalvinia.plugin.wpicore;

/**
 * Called by AppStateMonitor once for each state transition that actually happens.
 */
public interface AppStateListener {

	/**
	 * Notifies a listener when the application changes state
	 * 
	 * @param state the new application state
	 */
	public void applicationStateChanged(AppState state);
}
