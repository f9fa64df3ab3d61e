/*
 * Warns the user once per load test when the controller reports an engine capacity limit. An eager
 * singleton registers itself with the controller when the class loads. An _active flag is set on
 * test start and cleared on stop, and the first capacity callback in between also clears it, so
 * further callbacks in the same test show nothing.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Informs system users about engine capacity within a load test.
 */
class EngineCapacityNotificationListener implements LoadTestUIEventNotificationListener, LoadtestController.CapacityLimitListener {

    /**
     * Retrieves the current instance
     */
    public static LoadTestUIEventNotificationListener getInstance() {
        return INSTANCE;
    }

    private EngineCapacityNotificationListener() {
        // Registration happens in the constructor, so it runs once, when INSTANCE is built.
        LoadtestController.getInstance().addCapacityLimitListener(this);
    }

    @Override
    public void testStarting(LoadtestResult result) {

    }

    @Override
    public void testStarted(LoadtestResult result) {
        _active = true;
    }

    @Override
    public void testStopped(LoadtestResult result) {
        _active = false;
    }

    @Override
    public void capacityLimitReached(final boolean initial_ramp) {
        if (!_active) {
            return;
        }
        // Cleared before the dialog is posted, so later limit reports in this test return at the
        // check above.
        _active = false;

        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask() {
            @Override
            public void run(IWorkbenchWindow window) {
                // initial_ramp decides whether the dialog uses its calibrating text or its
                // capacity-reached text.
                new EngineCapacityReachedDialog(window.getShell(), initial_ramp).open();
            }
        });
    }

    /**
     * Volatile, because the test callbacks and capacity callbacks may arrive on different threads.
     */
    private volatile boolean _active = false;

    /**
     * Created during class initialization, which also runs the constructor's registration.
     */
    private static final EngineCapacityNotificationListener INSTANCE = new EngineCapacityNotificationListener();
}
