/*
 * Registers with the load test controller and turns its error events into error dialogs. A missing
 * message is replaced with default text, and the message is wrapped in a display template. The
 * dialog is then posted to run asynchronously against the active workbench window.
 */
package com.dalvinia.plugin.wpicore.playback.loadtest.listeners;

import com.webperfcenter.process.ProcessEvent;
import com.webperfcenter.process.iProcessListener;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Listens for load test controller error messages and displays them to the user.
 */
class ControllerErrorListener implements iProcessListener {
    /**
     * The constructor is private, so instances are created only through initialize.
     */
    private ControllerErrorListener () {
    }

    /**
     * Each call registers a fresh instance, so calling it twice would show every error twice.
     */
    public static void initialize() {
        LoadtestController.getInstance().addListener(new ControllerErrorListener());
    }

    @Override
    public void update(ProcessEvent event) {
        switch (event.getType()) {
        // Only events of type 3 are acted on; all other event types are ignored.
        case 3:
            displayError(event.getMessage());
            break;
        }
    }

    private void displayError(String message) {
        if (message == null) {
            // A null message falls back to generic text, so the dialog always has something to
            // show.
            message = TextFactory.getText("ControllerErrorListener.err_no_message");
        }
        // Declared final so the anonymous task below can capture it.
        final String full_message = TextFactory.getText("ControllerErrorListener.err_display_message", new Object[]{message});

        // The dialog is shown later by a task that gets the active window; this method does not
        // wait for it.
        WorkbenchUtils.asyncRunInActiveWindow(new WorkbenchWindowTask() {
            @Override
            public void run(IWorkbenchWindow window) {
                MessageDialog.openError(window.getShell(), TextFactory.getText("ControllerErrorListener.err_title"), full_message);

            }
        });
    }
}
