/*
 * Model for manually chosen engines. It keeps enabled and full engine lists, check-state updates,
 * and adds configurations, optionally pre-checked. It also has change listeners, writes the
 * selection into a builder, and releases resources on dispose.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

import java.util.List;

public interface IManualEngineSelectionModel
{
 public List<SingleEngineAssignmentSelection> getEnabledEngines();
 public List<SingleEngineAssignmentSelection> getAllEngines();
 public void updateEngineCheckState(SingleEngineAssignmentSelection engine, boolean newstate);
 public void addEngines(EngineConfiguration[] configs, boolean autocheck);
 public void addListener(ModelChangedListener listener);
 public void removeListener(ModelChangedListener listener);
 public void configure(EngineAssignmentConfigurationBuilder builder);
 public void dispose();
}
