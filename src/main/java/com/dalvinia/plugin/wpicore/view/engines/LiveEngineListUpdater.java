/*
 * Keeps the engine table in step with live engine activation changes. Of the listener callbacks,
 * only engineActivationStateChanged does any work: it binds the configuration into an
 * EngineActivationUpdater and passes it to AsyncUpdater along with the table's control, so nothing
 * touches the viewer on the notifying thread. When that runnable runs, it sets the row's check
 * mark and labels to match the configuration. If the engine has a monitor and the data provider
 * has a table updater, it also subscribes that updater to the engine's active metric definitions.
 * The table and data provider given at construction are shared by the outer listener and every
 * runnable it creates.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.widgets.Control;

/**
 * Updates the engine table when changes occur to the live engines.
 *
 */
class LiveEngineListUpdater implements EngineActivationListener {

    /**
     * The table whose viewer rows are updated; it also supplies the control that AsyncUpdater is
     * given for each deferred update.
     */
    protected final EngineTable _table;

    /**
     * Read only when a runnable executes, so its table updater and live service are taken at run
     * time rather than at construction.
     */
    protected final LiveDataProvider _data_provider;

    /**
     * @param table
     * @param dataprovider
     */
    LiveEngineListUpdater(EngineTable table, LiveDataProvider dataprovider) {
        _table = table;
        _data_provider = dataprovider;
    }

    protected Control getControl() {
        // The control is reached through the table manager's viewer; asyncIfNotDisposed hands it
        // to AsyncUpdater with each runnable.
        return _table._table_manager.getViewer().getControl();
    }

    /**
     * Run code in the swt thread
     *
     * @param r code to run
     */
    protected void asyncIfNotDisposed(Runnable r) {
        AsyncUpdater.asyncIfNotDisposed(getControl(), r);
    }

    /**
     * Subclasses can override this to supply a different runnable; each call creates a new updater
     * bound to the given configuration.
     */
    protected EngineActivationUpdater getActivationUpdater(EngineConfiguration config) {
        return new EngineActivationUpdater(config);
    }

    /**
     * @see com.webperfcenter.trainer.controller.engines.EngineActivationListener#engineActivationStateChanged(com.webperfcenter.trainer.controller.engines.EngineConfiguration)
     */
    @Override
    public void engineActivationStateChanged(EngineConfiguration config) {
        // The updater is built immediately, capturing config, but its run is deferred through
        // asyncIfNotDisposed.
        asyncIfNotDisposed(getActivationUpdater(config));
    }

    /**
     * @see com.webperfcenter.trainer.controller.engines.EngineConfigurationListener#engineConfigurationAdded(com.webperfcenter.trainer.controller.engines.EngineConfiguration)
     */
    @Override
    public void engineConfigurationAdded(EngineConfiguration config) {
    }

    /**
     * @see com.webperfcenter.trainer.controller.engines.EngineConfigurationListener#engineAutoActivationFailed(com.webperfcenter.trainer.controller.engines.EngineConfiguration, java.lang.Exception)
     */
    @Override
    public void engineAutoActivationFailed(EngineConfiguration config, Exception reason) {
    }

    /**
     * @see com.webperfcenter.trainer.controller.engines.EngineConfigurationListener#engineConfigurationRemoved(com.webperfcenter.trainer.controller.engines.EngineConfiguration)
     */
    @Override
    public void engineConfigurationRemoved(EngineConfiguration config) {
    }

    /**
     * @see com.webperfcenter.trainer.controller.engines.EngineConfigurationListener#engineConfigurationStateChanged(com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration)
     */
    @Override
    public void engineConfigurationStateChanged(CloudEngineConfiguration config) {
    }

    /**
     * @see com.webperfcenter.trainer.controller.engines.EngineConfigurationListener#engineConfigurationStateChangeFailed(com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration,
     *      java.lang.Exception)
     */
    @Override
    public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception reason) {
    }

    /**
     * Updates engine activation state and subscribes to live updates
     */
    class EngineActivationUpdater implements Runnable {
        /**
         * Used both as the source of the enabled state and as the viewer element that identifies
         * the row to update.
         */
        final EngineConfiguration _config;

        /**
         * @param config
         */
        EngineActivationUpdater(EngineConfiguration config) {
            _config = config;
        }

        @Override
        public void run() {
            // The check mark is set first, then the labels; either step is skipped silently if
            // config is not an element of the viewer.
            CheckboxTableViewer viewer = _table.getViewer();
            // refresh the engine status
            viewer.setChecked(_config, _config.isEnabled());
            // With COLUMN_PROPERTIES, only the labels affected by those properties are
            // re-rendered, which is lighter than refreshing the whole viewer.
            viewer.update(_config, EngineTableProvider.COLUMN_PROPERTIES);

            // Either the monitor or the listener may be null; in that case only the row is
            // refreshed and no subscription is made.
            EngineMonitor monitor = _config.getMonitor();
            MetricSetListener listener = _data_provider._table_updater;
            // subscribe to engine changes
            if (monitor != null && listener != null) {
                // subscribe while holding the metric storage modification lock
                synchronized (MetricStorageService.getModificationLock()) {
                    // The definitions are read inside the lock, so reading them and subscribing
                    // form one step relative to any other code that holds the modification lock.
                    EngineMetricSetDefinition def = monitor.getActiveEngineDefinitions();
                    if (def != null) {
                        // A null definition set means there is nothing to subscribe to, so the
                        // runnable ends after the row refresh.
                        _data_provider._live_service.subscribeTo(def, listener);
                    }
                }
            }
        }
    }

    @Override
    public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition engine, Exception reason) {
        // we don't care here
    }
}
