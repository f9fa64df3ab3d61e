/*
 * Base for a table row tied to one engine configuration, which is null when the engine is not
 * present, and compares its check state with that live configuration.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;

abstract class SingleEngineAssignmentSelection extends AbstractEngineAssignmentSelection {

	public abstract EngineConfiguration getConfiguration();
	
	@Override
	public boolean isMissing() {
		if (getConfiguration() == null) {
			return true;
		}
		return false;
	}
	
	public boolean isDifferentFromActiveConfiguration() {
		EngineConfiguration ec = getConfiguration();
		boolean config_enabled = ((ec != null) && ec.isEnabled());
		// Exclusive or: checked and live-enabled gives false; checked with no configuration gives
		// true, since a missing configuration counts as disabled.
		return (config_enabled ^ this.getEnabled());
	}
}
