package com.dalvinia.plugin.wpicore;

import com.dalvinia.plugin.wpicore.dialogs.SupportExpiringDialog;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.util.List;

import org.eclipse.ui.PlatformUI;

/**
 * Finds out if any of the loaded support PrivilegeSets are expiring (and nags the user)
 */
class SupportExpirationChecker implements Runnable
{
    /**
     * Checks for support license expiration and opens a warning for each expiring license.
     */
    public void run()
    {
        final List<PrivilegeSet> licenses = PrivilegeManager.getInstance().getExpiringSupportLicenses();
        // A null or empty list means nothing is expiring, and nothing is scheduled.
        if (licenses != null && !licenses.isEmpty())
        {
            // the dialogs have to be opened in the UI thread
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    // One dialog per expiring license, opened in list order on the UI thread.
                    for (PrivilegeSet license : licenses)
                    {
                        SupportExpiringDialog dialog = new SupportExpiringDialog(ActiveWindowShellProvider.INSTANCE.getShell(), license);
                        dialog.open();
                    }
                }
            });
        }
    }
}
