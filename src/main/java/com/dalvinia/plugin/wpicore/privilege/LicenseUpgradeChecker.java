/*
 * Both paths run the same query: the installed licence files are read as bytes and sent with the
 * current licence version to the portal's upgrade recommendation, whose licence list
 * getOfferedLicenses copies out. findAndInstallUpdates runs the query under a modal progress
 * dialog and reports every outcome to the user, while scheduleAutomatedUpdateCheck runs it on the
 * background event service at most once per session and shows a dialog only when something is
 * offered. In both paths the portal client that answered the query is handed to
 * LicenseInstallDialog for the installation.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalClientAccess;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.FileUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Asks the portal for newer licences of the installed ones and offers them for installation
 * ({@link LicenseInstallDialog}): on the user's request, or silently in the background when
 * installed licences are obsolete.
 */
public class LicenseUpgradeChecker
{
	/**
	 * Asks the portal for licence updates, tells the user when there are none or the portal can't
	 * be asked, and otherwise lets the user pick the licences to install.
	 *
	 * @param listener told of the installed serials; may be null.
	 * @return true when at least one licence was installed.
	 */
	public static boolean findAndInstallUpdates(Shell shell, final PortalClientAccess portal, final LicenseInstallListener listener)
	{
		// One-element arrays carry the client and the answer out of the anonymous runnable, which
		// can only capture final locals.
		final PortalServiceDatabase[] client = new PortalServiceDatabase[1];
		final UpgradeRecommendation[] recommendation = new UpgradeRecommendation[1];
		try
		{
			// fork=true runs the query off the calling thread and cancelable=false gives no cancel
			// option; when run returns without an exception both arrays are filled.
			new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException
				{
					monitor.beginTask(TextFactory.getText("LicenseUpgradeChecker.searching"), IProgressMonitor.UNKNOWN);
					try
					{
						client[0] = portal.getClient();
						recommendation[0] = client[0].getUpgradeRecommendation(getInstalledLicenses(), CurrentLicenseVersion.get());
					}
					catch (Exception e)
					{
						// Any failure, including one from reading the licence files, is wrapped so
						// that run rethrows it to the catch below, where getCause gives the
						// original exception.
						throw new InvocationTargetException(e);
					}
					finally
					{
						monitor.done();
					}
				}
			});
		}
		catch (InvocationTargetException e)
		{
			Debug.log.out("LicenseUpgradeChecker.findAndInstallUpdates - unable to search for licence updates", e);
			MessageDialog.openError(shell, TextFactory.getText("LicenseUpgradeChecker.failed.title"),
				TextFactory.getText("LicenseUpgradeChecker.failed.message", ExceptionUtils.getMessageForUser(e.getCause())));
			return false;
		}
		catch (InterruptedException e)
		{
			// An interrupted run ends without any message to the user.
			return false;
		}

		// A null recommendation or a missing licence list gives an empty list, reported as no
		// updates found.
		List<LicenseMetaData2> offered = getOfferedLicenses(recommendation[0]);
		if (offered.isEmpty())
		{
			MessageDialog.openInformation(shell, TextFactory.getText("LicenseUpgradeChecker.none.title"),
				TextFactory.getText("LicenseUpgradeChecker.none.message"));
			return false;
		}

		// Collects serials from the install dialog's callbacks so the return value can tell
		// whether anything was installed; the caller's listener, if any, receives the same
		// serials.
		final List<String> installed = new ArrayList<String>();
		LicenseInstallDialog.createLicenseUpgradeSearchResultsDialog(shell, offered, client[0], new LicenseInstallListener()
		{
			@Override
			public void licensesInstalled(Collection<String> serials)
			{
				installed.addAll(serials);
				if (listener != null)
					listener.licensesInstalled(serials);
			}
		}).open();
		// A callback with an empty collection adds nothing, so it does not count as an install.
		return !installed.isEmpty();
	}

	/**
	 * Searches the portal for licence updates in the background, signed in as the given identity,
	 * and offers the licences found in the active window; nothing is shown when there are none or
	 * the search fails. One search runs per session.
	 */
	public static void scheduleAutomatedUpdateCheck(final FixedIdentity id)
	{
		// compareAndSet lets exactly one caller through even when called concurrently; the flag is
		// never reset, so a failed check is not retried in the same session.
		if (!AUTOMATED_CHECK_SCHEDULED.compareAndSet(false, true))
			return;
		WpiCore.getDefault().getBackgroundEventService().submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Signing in with the given identity means a refused or unreachable portal
					// throws, and the catch below ends the check with only a log entry.
					final PortalServiceDatabase client = new NewPortalClientAccessor(id).getClient();
					final List<LicenseMetaData2> offered = getOfferedLicenses(
						client.getUpgradeRecommendation(getInstalledLicenses(), CurrentLicenseVersion.get()));
					if (offered.isEmpty())
						return;
					// The dialog is opened on the display thread, since SWT widgets may only be
					// created there.
					PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
					{
						@Override
						public void run()
						{
							// A null listener is passed, so nothing is told of installs made from
							// this path.
							LicenseInstallDialog.createLicenseUpgradeSearchResultsDialog(
								ActiveWindowShellProvider.INSTANCE.getShell(), offered, client, null).open();
						}
					});
				}
				catch (Exception e)
				{
					Debug.log.out("LicenseUpgradeChecker - automated licence update check failed", e);
				}
			}
		});
	}

	static List<LicenseMetaData2> getOfferedLicenses(UpgradeRecommendation recommendation)
	{
		if (recommendation == null || recommendation.license_upgrade == null || recommendation.license_upgrade.licenses == null)
			return new ArrayList<LicenseMetaData2>();
		// Copied into an ArrayList so callers get a mutable list that does not write through to
		// the recommendation's array.
		return new ArrayList<LicenseMetaData2>(Arrays.asList(recommendation.license_upgrade.licenses));
	}

	/**
	 * The content of each installed licence file, as the portal reads them.
	 */
	private static byte[][] getInstalledLicenses() throws java.io.IOException
	{
		// One entry per privilege set in the manager's order; an exception from loading any file
		// propagates and aborts the whole query.
		List<byte[]> licenses = new ArrayList<byte[]>();
		for (PrivilegeSet set : PrivilegeManager.getInstance().getPrivilegeSets())
			licenses.add(FileUtilities.loadFile(set.getSource().getFile()));
		return licenses.toArray(new byte[licenses.size()][]);
	}

	private static final AtomicBoolean AUTOMATED_CHECK_SCHEDULED = new AtomicBoolean(false);

	private LicenseUpgradeChecker()
	{
	}
}
