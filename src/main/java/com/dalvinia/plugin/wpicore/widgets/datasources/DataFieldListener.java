package com.dalvinia.plugin.wpicore.widgets.datasources;

/**
 * Receives the selector itself, so it can query the selected option or field.
 */
public interface DataFieldListener {

  /**
   * Called when a new field has been selected in the DataFieldSelector.
   */
  public void fieldSelectionChanged(DataFieldSelector selector);
}
