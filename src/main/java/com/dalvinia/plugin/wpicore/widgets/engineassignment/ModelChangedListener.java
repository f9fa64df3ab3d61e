/*
 * Callback for changes made to a manual engine selection model.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

public interface ModelChangedListener {
    void modelBackgroundChanged(IManualEngineSelectionModel model);
}
