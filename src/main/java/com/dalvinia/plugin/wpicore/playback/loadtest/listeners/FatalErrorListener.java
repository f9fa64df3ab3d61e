/*
 * Scans the error lists recorded during a load test for fatal error classes. On the first such
 * error, it ends the test unless a system property says to keep running. If a detailed error can
 * be built, it shows a non-blocking detailed error dialog once per test. A flag, reset in
 * testStarting, stops later batches from raising more dialogs.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.model.DetailedErrorFactory;
import com.webperfcenter.trainer.model.ServerTestAccessDeniedError;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Error;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.SoftwareError;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Looks for an error that should stop playback and then notifies the user about it
 */
class FatalErrorListener extends LoadTestUIErrorNotificationListener {
    @Override
    public void testStarting(LoadtestResult result) {
        // The super call must stay: it attaches the metric listener that feeds testErrorsRecorded.
        super.testStarting(result);

        // Reset the error notification at the beginning of the test
        _fatal_error_notified = false;
    }

    @Override
    protected void testErrorsRecorded(List<Error> errors) {
        // Once a dialog has been queued, every later batch in this test is ignored.
        if (_fatal_error_notified) {
            return;
        }
        for (final Error error : errors) {
            // Errors that are not in the fatal class set are skipped.
            if (!FATAL_ERRORS.isInstanceOfAny(error)) {
                continue;
            }

            if (!SystemProperties.getInstance().getKeepLoadTestRunningOnFatalError()) {
                // This runs for each fatal error reached, before the detail check, so the test can
                // be ended even when no dialog follows.
                LoadtestController.getInstance().endTest();
            }

            final DetailedError detail_error = DetailedErrorFactory.createDetailedLoadtestError(error);
            // If no detailed error can be built, the flag stays false and the loop goes on to the
            // next fatal error in the batch.
            if (detail_error != null) {
                _fatal_error_notified = true;

                WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask() {
                    @Override
                    public void run(IWorkbenchWindow window) {
                        DetailedErrorDialog dialog = new DetailedErrorDialog(window.getShell(), detail_error);
                        if (error instanceof ServerTestAccessDeniedError) {
                            // Use the default text height for access denied errors
                            dialog.setTextHeightHint(SWT.DEFAULT);
                        }
                        // The dialog is opened non-blocking, so the posted task returns without
                        // waiting for the user.
                        dialog.setBlockOnOpen(false);
                        dialog.open();
                    }
                });
                // Only the first fatal error that has a detailed form produces a dialog.
                break;
            }
        }
    }

    private boolean _fatal_error_notified = false;
    /**
     * Both SoftwareError and ServerTestAccessDeniedError count as fatal.
     */
    private static final ClassSet<Error> FATAL_ERRORS = new ClassSet<Error>();

    static {
        FATAL_ERRORS.add(SoftwareError.class);
        FATAL_ERRORS.add(ServerTestAccessDeniedError.class);
    }
}
