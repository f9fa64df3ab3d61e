/*
 * Saves the load test repository when a test stops, but only if the auto-save system property is
 * on. The save is scheduled asynchronously, so testStopped returns without waiting for it.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncRepositorySave;
import com.dalvinia.swt.async.AsyncUpdater;

/**
 * Only testStopped does any work; the start callbacks are empty.
 */
class AutoSaveListener implements LoadTestUIEventNotificationListener {

    /*
     * (non-Javadoc)
     * @see
     * com.dalvinia.plugin.wpicore.playback.loadtest.listeners.LoadTestUIEventNotificationListener
     * #testStarting
     * (com.dalvinia.datamodel.metrics.loadtest.LoadtestResult)
     */
    @Override
    public void testStarting(LoadtestResult result) {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvinia.plugin.wpicore.playback.loadtest.listeners.LoadTestUIEventNotificationListener
     * #testStarted
     * (com.dalvinia.datamodel.metrics.loadtest.LoadtestResult)
     */
    @Override
    public void testStarted(LoadtestResult result) {
    }

    @Override
    public void testStopped(LoadtestResult result) {
        // With auto-save turned off, stopping a test saves nothing.
        if (SystemProperties.getInstance().getAutoSave() == false) {
            return;
        }

        // The repository comes from the controller, not from the result passed in.
        Repository repo = LoadtestController.getInstance().getTestRepository();
        if (repo == null) {
            // There is no repository to save.
            return;
        }

        AsyncRepositorySave saver = new AsyncRepositorySave(repo);
        // The save is queued on the shared AsyncUpdater rather than done on the caller's thread.
        AsyncUpdater.getInstance().schedule(saver);
    }
}
