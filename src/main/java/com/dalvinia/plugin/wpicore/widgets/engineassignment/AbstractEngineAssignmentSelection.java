/*
 * Base class for a selectable engine source that has a name, a missing state and a way to write
 * itself into a configuration builder.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import com.webperfcenter.trainer.model.engines.EngineAssignmentConfigurationBuilder;

abstract class AbstractEngineAssignmentSelection {

	public abstract String getName();
	public abstract boolean isMissing();
	public abstract void configure(EngineAssignmentConfigurationBuilder builder);


	public boolean getEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}
	
	/**
	 * Starts false, so a new selection is unchecked until setEnabled(true) is called.
	 */
	private boolean _enabled;
}
