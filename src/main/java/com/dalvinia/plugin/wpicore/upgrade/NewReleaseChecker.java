package com.dalvinia.plugin.wpicore.upgrade;

import com.webperfcenter.trainer.model.SystemProperties;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.upgrades.LicenseMetaData2;
import com.peltanor.portal.common.database.upgrades.UpgradeRecommendation;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.portal.PortalClientFactory;
import com.dalvinia.plugin.wpicore.privilege.LicenseInstallDialog;
import com.dalvinia.plugin.wpicore.privilege.LicenseInstallListener;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.ui.PlatformUI;

/**
 * Query the Portal website for release.  Depending on the result, prompt the
 * user about a software upgrade or a license upgrade.
 */
public class NewReleaseChecker
implements Runnable
{
	/**
	 * Future to the next scheduled new release check.
	 */
	private static final AtomicReference<Future<?>> NEXT_CHECK =
			new AtomicReference<Future<?>>();
	
	/*
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		try
		{
			final PortalServiceDatabase db =
					PortalClientFactory.createUnauthenticatedConnection();
			// The sign-in result is ignored; the query proceeds on the same connection whether
			// login succeeded or not.
			trySignIn(db);
	
			final UpgradeRecommendation upgrade = db.getUpgradeRecommendation(
					getLicenses(),
					CurrentLicenseVersion.get());
			// With no recommendation, the next check happens a day later.
			if(upgrade == null)
			{
				reschedule(1, TimeUnit.DAYS);
				return;
			}
	
			// A software upgrade takes precedence over a license upgrade. On this path and the
			// license paths below, no further check is scheduled here; only the null case, a
			// deferred reminder or a failure reschedules.
			if(showSoftwareUpgrade(upgrade, db))
				return;
	
			if(!showLicenseUpgrade(upgrade, db))
				return;
	
		}
		catch (Exception ex)
		{
			// Do not propagate the failure; try again later instead.
			reschedule(10, TimeUnit.MINUTES);
			return;
		}
	}
	
	/**
	 * Reschedule the next release check for the indicated time.
	 * @param time delay until next release check.
	 * @param unit unit of the delay.
	 */
	private void reschedule(long time, TimeUnit unit)
	{
		// set is used rather than setRescheduled, so the stored future is replaced without being
		// cancelled.
		NEXT_CHECK.set(getScheduler().schedule(this, time, unit));
	}

	/**
	 * Prompt the user for future actions related to the license status.
	 * @param recommendation server response.
	 * @param db unauthenticated access to the Portal database.
	 * @return false when the upgrade dialog is not needed.
	 */
	private boolean showLicenseUpgrade(
			final UpgradeRecommendation recommendation,
			final PortalServiceDatabase db)
	{
		if(recommendation.license_upgrade == null)
			return false;

		final LicenseMetaData2[] licenses = recommendation.license_upgrade.licenses;
		// An empty license list is treated the same as no license upgrade.
		if(licenses == null || licenses.length == 0)
			return false;

		// The dialog opens asynchronously on the UI thread. This method returns true before it is
		// shown.
		runUiTask(new Runnable() {

			@Override
			public void run()
			{
				LicenseInstallDialog.createLicenseUpgradeSearchResultsDialog(
						ActiveWindowShellProvider.INSTANCE.getShell(),
						Arrays.asList(licenses),
						db, 
						new LicenseInstallListener() {

							@Override
							public void licensesInstalled(Collection<String> serials)
							{
								// Check for new release whenever licenses are changed:
								scheduleNow();
							}

						}).open();
			}
		});
		return true;
	}

	/**
	 * Prompt the user for future actions related to the software upgrade status.
	 * @param recommendation server response.
	 * @param db unauthenticated access to the Portal database.
	 * @return false when the upgrade dialog is not needed.
	 */
	private boolean showSoftwareUpgrade(
			final UpgradeRecommendation recommendation,
			final PortalServiceDatabase db)
	{
		if(recommendation.software_upgrade == null)
			return false;

		final SystemProperties sysprops = SystemProperties.getInstance();
		// A version newer than the last one reminded is shown at once, whatever the reminder
		// settings are.
		final boolean isnewrecommendation = sysprops.getLastVersionReminded() < 
				recommendation.software_upgrade._update_version;
		if(!isnewrecommendation)
		{
			if(!sysprops.isNewVersionReminderEnabled())
				return false;

			final Date next_reminder = sysprops.getNewVersionReminderDate();
			if(next_reminder != null)
			{
				// A reminder one hour ahead gives 3,600,000 ms, and the check is deferred until
				// then. A reminder that is null or already past shows the dialog now.
				final long ms_until_reminder = next_reminder.getTime() - System.currentTimeMillis();
				if(ms_until_reminder > 0)
				{
					reschedule(ms_until_reminder, TimeUnit.MILLISECONDS);
					return true;
				}
			}
		}

		runUiTask(new Runnable() {

			@Override
			public void run()
			{
				new NewReleaseDialog(
					ActiveWindowShellProvider.INSTANCE.getShell(), 
					recommendation, db).open();
			}
		});
		return true;
	}

	private static void runUiTask(Runnable r)
	{
		PlatformUI.getWorkbench().getDisplay().asyncExec(r);
	}

	private static ScheduledExecutorService getScheduler()
	{
		return WpiCore.getDefault().getBackgroundEventService();
	}

	public static void scheduleNow()
	{
		// Storing the new future cancels any pending check without interrupting a check that is
		// already running.
		setRescheduled(getScheduler().submit(new NewReleaseChecker()));
	}

	public static void scheduleIn(long time, TimeUnit unit)
	{
		setRescheduled(getScheduler().schedule(new NewReleaseChecker(), time, unit));
	}

	/**
	 * Cancel release check sequence currently in progress.
	 * @return non-null when release check is waiting in the queue.  When this value is
	 * {@link Delayed} object, actual delay is returned.
	 */
	public static Duration cancel()
	{
		// Returns null when nothing was stored or the stored future could not be cancelled, for
		// example because it had already completed.
		final Future<?> cancelled = setRescheduled(null);
		if(cancelled != null && cancelled.isCancelled())
		{
			// A future without delay information is reported as having no delay.
			if(!(cancelled instanceof Delayed))
				return Duration.NO_DELAY;

			final Delayed delayed = (Delayed)cancelled;
			// This is the time left when the check was cancelled. A check set for 10 minutes and
			// cancelled after 4 gives about 360,000 ms.
			return new Duration(delayed.getDelay(TimeUnit.MILLISECONDS), Duration.Unit.MILLISECONDS);
		}
		else
			return null;
	}

	private static Future<?> setRescheduled(Future<?> task)
	{
		Future<?> oldtask = NEXT_CHECK.getAndSet(task);
		// The identity test keeps a future from being cancelled when it is stored again over
		// itself.
		if(oldtask != null && oldtask != task)
			oldtask.cancel(false);
		return oldtask;
	}

	private static boolean trySignIn(PortalServiceDatabase db)
	{
		final FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
		if(id == null)
			return false;
		
		final Boolean success = db.login(id.getUsername(), id.getPassword());
		// A null login result counts as failure.
		return Boolean.TRUE.equals(success);
	}

	/**
	 * This returns the raw bytes of each privilege set's source file. An IOException reaches run,
	 * which retries in 10 minutes.
	 */
	private static byte[][] getLicenses() throws IOException
	{
        final PrivilegeManager pm = PrivilegeManager.getInstance();
        final List<byte[]> licenses = new ArrayList<byte[]>();
        for(PrivilegeSet set : pm.getPrivilegeSets())
        {
			licenses.add(FileUtilities.loadFile(set.getSource().getFile()));
		}
        return licenses.toArray(new byte[licenses.size()][]);
	}
	
    private NewReleaseChecker()
    {
    	// Hidden constructor.
    }
    
    public static final boolean DEBUG_PROGRESS = false;
}
