/*
 * Callbacks a results panel uses to ask its owner, such as LoadtestResultEditor, to open the
 * report or edit the panel's properties.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

/**
 * Listener for LoadtestResultsPanelEvents
 *
 */
public interface LoadtestResultsPanelListener {

	public void showReport();
	public void editProperties();
}
