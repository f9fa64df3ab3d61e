/*
 * Callback fired whenever the set or number of selected engines changes.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

public interface EngineSelectionListener
{

 void engineSelectionChanged();

}
