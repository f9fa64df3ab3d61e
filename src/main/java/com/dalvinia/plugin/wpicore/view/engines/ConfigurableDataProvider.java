/*
 * Lists every configured engine from the manager, whether enabled or not, and checks the enabled
 * ones in the table. It allows editing and removal, and supplies an updater that mirrors manager
 * changes into the table.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.AsychronousShutdownException;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;

import org.eclipse.jface.viewers.CheckboxTableViewer;

/**
 * Returns all configured engines.
 * 
 */
class ConfigurableDataProvider extends LiveDataProvider {

	@Override
	void updateCheckedState(final CheckboxTableViewer viewer) {
		viewer.setCheckedElements(getEnabledConfigurations());
	}

	@Override
	public Object[] getElements() {
		return _config_manager.getConfigurations();
	}

	@Override
	protected boolean allowViewModifications() {
		return true;
	}

	@Override
	protected LiveEngineListUpdater createEngineListUpdater(final EngineTable table) {
		return new ConfigurableEngineListUpdater(table, this);
	}

	@Override
	public boolean allowEngineRemoval() {
		return true;
	}

	@Override
	public void removeEngine(final EnginesView view, final EngineConfiguration[] engines) {
		// An AsychronousShutdownException from one engine is ignored, so the loop still removes
		// all remaining engines.
		for (EngineConfiguration config : engines) {
			try {
				EngineConfigurationManager.INSTANCE.removeConfiguration(config);
			} catch (AsychronousShutdownException e) {
				// ignored
			}
		}
	}
}
