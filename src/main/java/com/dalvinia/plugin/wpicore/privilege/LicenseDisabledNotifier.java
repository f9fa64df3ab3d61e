/*
 * Turns a licence-disabled notice into a warning dialog showing the licence serial, queued with
 * asyncExec so the notifying thread does not wait for the user.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.LicenseDisabledListener;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Tells the user that a licence has been taken out of force because the licence validator refused
 * it. The notice may come from any thread, so the dialog is opened on the display thread.
 */
public class LicenseDisabledNotifier implements LicenseDisabledListener
{
	@Override
	public void licenseDisabled(final PrivilegeSet license)
	{
		// Without a running workbench there is no display to show the dialog on, so the notice is
		// dropped.
		if (!PlatformUI.isWorkbenchRunning())
			return;
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				// The shell is looked up when the dialog opens, so it belongs to the window active
				// at that moment.
				MessageDialog.openWarning(ActiveWindowShellProvider.INSTANCE.getShell(),
					TextFactory.getText("LicenseDisabledNotifier.title"),
					TextFactory.getText("LicenseDisabledNotifier.message", license.getSerial()));
			}
		});
	}
}
