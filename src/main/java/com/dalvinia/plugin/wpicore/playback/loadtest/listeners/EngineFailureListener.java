/*
 * Shows at most one error dialog per load test when an engine is forcibly disabled. An eager
 * singleton registers itself with EngineConfigurationManager and receives both load test lifecycle
 * events and engine activation events. The load test events arm and disarm an atomic flag. Of the
 * engine events, only a forced disable is acted on, and only while the flag is armed; the first
 * such event disarms it.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.trainer.controller.engines.CloudEngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineActivationListener;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;

import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Every EngineActivationListener callback here except engineForcablyDisabled is deliberately
 * empty.
 */
class EngineFailureListener implements LoadTestUIEventNotificationListener, EngineActivationListener {

    /**
     * Retrieves the singleton instance of the engine failure listener
     */
    public static LoadTestUIEventNotificationListener getInstance() {
        // Returns the listener only through the UI event interface, so callers see just the test
        // lifecycle methods.
        return INSTANCE;
    }

    // Declared private to force the singleton pattern
    private EngineFailureListener() {
        // Registration happens when the class initializes INSTANCE, once per class load.
        EngineConfigurationManager.INSTANCE.addListener(this);
    }

    @Override
    public void testStarting(LoadtestResult result) {
        // Don't care
    }

    @Override
    public void testStarted(LoadtestResult result) {
        // Arms the flag so the first forced disable during this test gets a dialog.
        _show_next_error.set(true);
    }

    @Override
    public void testStopped(LoadtestResult result) {
        // Disarms the flag, so failures after the test has stopped show nothing.
        _show_next_error.set(false);
    }

    // =========
    // EngineActivationListener methods
    // =========

    @Override
    public void engineActivationStateChanged(EngineConfiguration config) {
        // Don't care
    }

    @Override
    public void engineAutoActivationFailed(EngineConfiguration config, Exception e) {
        // Don't care
    }

    @Override
    public void engineConfigurationAdded(EngineConfiguration config) {
        // Don't care
    }

    @Override
    public void engineConfigurationRemoved(EngineConfiguration config) {
        // Don't care
    }
    @Override
    public void engineConfigurationStateChanged(CloudEngineConfiguration config) {
        // Don't care
    }

    @Override
    public void engineConfigurationStateChangeFailed(CloudEngineConfiguration config, Exception e) {
        // Don't care
    }

    @Override
    public void engineForcablyDisabled(EngineConfiguration config, EngineMetricSetDefinition definition, Exception e) {
        // compareAndSet lets exactly one caller flip true to false. Even when several engines fail
        // at once, only one dialog is shown per test, and none before testStarted, since the flag
        // starts false.
        if (!_show_next_error.compareAndSet(true, false)) {
            return;
        }

        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask() {
            @Override
            public void run(IWorkbenchWindow window) {
                // The dialog text is fixed; the config, definition and exception are not shown to
                // the user.
                MessageDialog.openError(window.getShell(), TextFactory.getText("EngineFailure.engine_failure_title"), TextFactory.getText("EngineFailure.engine_failure"));
            }
        });
    }

    /**
     * Starts false, so no dialog can appear until a test has started.
     */
    private final AtomicBoolean _show_next_error = new AtomicBoolean();

    // =========
    // Constants
    // =========

    private static final EngineFailureListener INSTANCE = new EngineFailureListener();
}
