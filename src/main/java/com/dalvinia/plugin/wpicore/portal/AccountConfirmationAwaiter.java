/*
 * Polls the portal on a background scheduler, trying to log in with new account credentials until
 * the account is confirmed. The constructor schedules the first attempt. Each attempt that fails
 * or throws reschedules itself after the current polling period, until cancel is called. On
 * success it saves the credentials in system properties and asks for the dialog to be closed
 * asynchronously. The polling period and the cancelled flag are shared between the dialog thread
 * and the scheduler thread, so every access goes through synchronized methods.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.Duration;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.Dialog;

/**
 * Helper class for
 * {@link AccountConfirmationPendingDialog#AccountConfirmationPendingDialog(org.eclipse.swt.widgets.Shell, boolean, com.peltanor.portal.common.database.PortalServiceDatabase, FixedIdentity)
 * AccountConfirmationPendingDialog}, removed from that class since these
 * operations need to persist if the dialog is closed (which is a supported
 * state of the dialog)
 */
class AccountConfirmationAwaiter {

	public AccountConfirmationAwaiter(final PortalServiceDatabase client, FixedIdentity credentials, Dialog dialog) {
		_credentials = credentials;
		_dialog = dialog;

		// Field initializers run before this body, so _scheduler and the 2-second default period
		// are already set when the first attempt is scheduled.
		reschedule(new Runnable(){

			@Override
			public void run() {
				try {
					Boolean result = client.login(_credentials.getUsername(), _credentials.getPassword());
					// Success does not reschedule, so polling stops after the first successful
					// login.
					if(result) {
						onSuccess();

					}else {
						reschedule(this); // Try again

					}
				}catch(Exception ex) {
					Debug.log.out("AccountConfirmationAwaiter - failed to validate new portal account credentials, will retry", ex);

					reschedule(this); // Try again
				}
			}

		});
	}

	/**
	 * Each attempt reads the period in force at that moment, so a setPollingPeriod call takes
	 * effect from the next scheduled attempt.
	 */
	synchronized void reschedule(Runnable task) {
		if(_is_cancelled) {
			return;
		}
		_next_task = _scheduler.schedule(task, _polling_period.value, _polling_period.units.time_unit);
	}

	public synchronized void cancel() {
		_is_cancelled = true;
		// cancel(false) does not interrupt an attempt already running; such an attempt still
		// finishes, but any reschedule it makes returns early because the cancelled flag is set.
		_next_task.cancel(false);
	}

	public synchronized boolean isSuccessfull() {
		return _is_successfull;
	}

	public synchronized void setPollingPeriod(Duration period) {
		Assert.isNotNull(period);
		_polling_period = period;
	}

	synchronized void onSuccess() {
		_is_successfull = true;

		SystemProperties sysprops = SystemProperties.getInstance();
		sysprops.setPortalCredentials(_credentials);
		sysprops.markCredentialsValidated();
		// A failed save is only logged; the dialog still closes and the credentials stay set in
		// memory.
		try {
			sysprops.save();

		} catch (Exception ex) {
			Debug.log.out("AccountConfirmationAwaiter.onSuccess - failed to save portal credentials", ex);
		}

		AsyncUpdater.getInstance().closeDialog(_dialog);
	}

	private final ScheduledExecutorService _scheduler = WpiCore.getDefault().getBackgroundEventService();
	private Duration _polling_period = new Duration(2L, Duration.Unit.SECONDS);
	private Future<?> _next_task;
	private boolean _is_successfull = false;
	private boolean _is_cancelled = false;
	final FixedIdentity _credentials;
	private final Dialog _dialog;
}
