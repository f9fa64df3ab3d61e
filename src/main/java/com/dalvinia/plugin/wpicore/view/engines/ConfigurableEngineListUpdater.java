/*
 * Applies engine configuration events to the engine table on the UI thread. Each callback wraps
 * its table change in a runnable passed to asyncIfNotDisposed, so events can arrive from any
 * thread.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;

/**
 * Updates live configured engines list when the user configures something.
 * 
 *
 */
class ConfigurableEngineListUpdater extends LiveEngineListUpdater {

	ConfigurableEngineListUpdater(final EngineTable table, final LiveDataProvider dataprovider) {
		super(table, dataprovider);
	}

	@Override
	protected LiveEngineListUpdater.EngineActivationUpdater getActivationUpdater(final EngineConfiguration config) {
		// After the inherited activation update, rebuilds the view's charts.
		return new LiveEngineListUpdater.EngineActivationUpdater(config) {

			@Override
			public void run() {
				super.run();
				_table._view.rebuildCharts();
			}
		};
	}

	@Override
	public void engineConfigurationAdded(final EngineConfiguration config) {
		asyncIfNotDisposed(new Runnable() {
			
			@Override
			public void run() {
				// The new configuration is added as a table row.
				_table._table_manager.addItem(config, false);
			}
		});
	}

	@Override
	public void engineConfigurationRemoved(final EngineConfiguration config) {
		asyncIfNotDisposed(new Runnable() {
			
			@Override
			public void run() {
				_table._table_manager.removeItem(config);
			}
		});
	}

	@Override
	public void engineAutoActivationFailed(final EngineConfiguration config, final Exception e) {
		asyncIfNotDisposed(new Runnable() {
			
			@Override
			public void run() {
				_table._table_manager.updateItem(config);
			}
		});
	}

	@Override
	public void engineConfigurationStateChanged(final CloudEngineConfiguration config) {
		asyncIfNotDisposed(new Runnable() {
			
			@Override
			public void run() {
				// Refreshes only the status properties of that row instead of replacing the whole
				// item.
				_table._table_manager.getViewer().update(config, EngineTableProvider.STATUS_UPDATE_PROPERTIES);		
			}
		});
	}
}
