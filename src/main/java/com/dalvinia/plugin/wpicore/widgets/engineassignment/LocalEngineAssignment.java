/*
 * The single local engine entry; name and configuration come from the shared local engine
 * configuration. configure writes only whether the entry is enabled.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.LocalEngineConfiguration;
import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

class LocalEngineAssignment extends SingleEngineAssignmentSelection
{
 @Override
 public String getName()
 {
  return LocalEngineConfiguration.INSTANCE.getDisplayName();
 }

 @Override
 public EngineConfiguration getConfiguration()
 {
  return LocalEngineConfiguration.INSTANCE;
 }

 @Override
 public void configure(EngineAssignmentConfigurationBuilder builder)
 {
  builder.setLocalEngineEnabled(this.getEnabled());
 }


}
