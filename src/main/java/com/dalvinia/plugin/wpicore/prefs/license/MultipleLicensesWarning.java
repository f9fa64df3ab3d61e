package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.swt.async.AsyncUpdater;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Asynchronously warn the user if he possesses more than one
 * valid load test license.
 */
public class MultipleLicensesWarning
{
    /**
     * Invoke a warning to appear asynchronously (if multiple load tester licenses are loaded),
     * if not already warned previously.
     */
    public static void warnIfNecessary()
    {
        // The flag is set only after the warning has been shown. With one or no valid license,
        // every call checks again.
        if (_has_warned) { return; }
        AsyncUpdater.displayExec(new Runnable() {
            @Override
            public void run() {
                // Counted on the display thread when the runnable runs, not at the time of the
                // call.
                if (PrivilegeManager.getInstance().numberOfValidLoadTesterLicenses() > 1) {
                    MessageDialog.openWarning(
                        PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                        TextFactory.getText("MultipleLicensesWarning.title"),
                        TextFactory.getText("MultipleLicensesWarning.message")
                    );
                    _has_warned = true;
                }
            }
        });
    }

    private static boolean _has_warned = false;
}
