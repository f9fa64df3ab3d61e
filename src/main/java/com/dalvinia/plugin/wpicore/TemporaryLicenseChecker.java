/*
 * Run on any thread, it asks the privilege manager for the temporary licence that expires next.
 * When there is one and the workbench is running, it schedules a warning dialog on the UI thread.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.util.Date;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Warns the user about the temporary licence in force that expires next, with its serial, its
 * expiration and the days left.
 */
class TemporaryLicenseChecker implements Runnable
{
	public void run()
	{
		final PrivilegeSet license = PrivilegeManager.getInstance().getNextExpiringTemporaryLicense();
		if (license == null || !PlatformUI.isWorkbenchRunning())
			return;
		// Final so the dialog runnable below can capture it.
		final Date expiration = license.getExpiration();
		// Clamped at 0, so a licence already past its expiration shows 0 days rather than a
		// negative count.
		final long days_left = Math.max(0, DateUtil.getDays(new Date(), expiration));
		// the dialog has to be opened in the UI thread
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				MessageDialog.openWarning(ActiveWindowShellProvider.INSTANCE.getShell(),
					TextFactory.getText("TemporaryLicenseChecker.title"),
					TextFactory.getText("TemporaryLicenseChecker.message", license.getSerial(),
						DateUtil.toDateTimeString(expiration), days_left));
			}
		});
	}
}
