package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.EngineMonitor;
import com.webperfcenter.util.TextFactory;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CheckboxTableViewer;

/**
 * Provider for use when displaying engines during a loadtest.
 *
 */
public class LoadtestDataProvider extends LiveDataProvider {

    LoadtestDataProvider() {
    }

    @Override
    void updateCheckedState(CheckboxTableViewer viewer) {
        // The list holds only enabled configurations, so every row is shown checked.
        viewer.setAllChecked(true);
    }

    /**
     * @return the engines that have been enabled by the user
     */
    @Override
    public Object[] getElements() {
        return getEnabledConfigurations();
    }

    @Override
    protected boolean allowViewModifications() {
        // During a load test the user cannot change the view.
        return false;
    }

    @Override
    protected LiveEngineListUpdater createEngineListUpdater(EngineTable table) {
        return new LiveEngineListUpdater(table, this);
    }

    @Override
    protected void refreshView(EngineTable parent) {
        super.refreshView(parent);
        // Keeps the live toggle selected after each refresh, matching this provider's live data.
        parent._view._show_live_button.setSelection(true);
    }

    @Override
    public boolean allowEngineRemoval() {
        return true;
    }

    @Override
    public void removeEngine(EnginesView view, EngineConfiguration[] engines) {
        // get a list of the engines being removed
        StringBuilder engine_names = new StringBuilder();
        for (EngineConfiguration config : engines) {
            // One bulleted line per engine; the builder itself is passed as a message argument.
            engine_names.append("\u2022 "); //$NON-NLS-1$
            engine_names.append(config.getEngineName());
            engine_names.append('\n');
        }

        // prompt for confirmation
        if (!MessageDialog.openConfirm(view.getSite().getShell(), TextFactory.getText("EngineView.remove_live_engine.title"), TextFactory //$NON-NLS-1$
                .getText("EngineView.remove_live_engine.message", new Object[] { engine_names }))) //$NON-NLS-1$
            return;

        // remove each engine
        for (EngineConfiguration config : engines) {
            // if the engine is actively running a playback
            EngineMonitor monitor = config.getMonitor();
            // Only engines with a monitor are killed; the rest are left untouched.
            if (monitor != null) {
                // kill the engine with the given message
                EngineConfigurationManager.INSTANCE.getPlaybackManager().kill(monitor,
                        new Exception(TextFactory.getText("EngineView.remove_live_engine.reason")), null, //$NON-NLS-1$
                        _live_service.getTest().getName(), System.currentTimeMillis());
            }
        }

        // remove empty charts
        view.rebuildCharts();
    }

}
