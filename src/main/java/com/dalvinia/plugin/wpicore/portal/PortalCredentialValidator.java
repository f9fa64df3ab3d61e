/*
 * Checks a username and password against the portal once, behind a modal progress dialog. The
 * login runs on a worker thread, and its outcome comes back through single-element arrays that are
 * read after the dialog returns. Only an explicit rejection from the portal, or an invalid
 * identity, yields false. Dialog failures and connection or login errors return true, and a
 * successful login also marks the credentials as validated in system properties.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * One-off check of the portal credentials.
 *
 * The class itself owns no state — it just runs the background
 * login and returns a boolean. The caller decides what to do
 * with the result.
 */
public final class PortalCredentialValidator
{
	private PortalCredentialValidator() {}

	/**
	 * Try to log in to the portal with the supplied
	 * credentials. Returns:
	 *
	 * <ul>
	 *   <li><b>true</b> when the credentials are accepted</li>
	 *   <li><b>false</b> when the portal explicitly rejects them
	 *       (the login call succeeds at the transport level but
	 *       returns {@code false} from the server)</li>
	 *   <li><b>true</b> on any IO / network / transport failure
	 *       (fail-open)</li>
	 *   <li><b>false</b> when the identity is null or
	 *       fails {@code FixedIdentity.isValid()}.</li>
	 * </ul>
	 *
	 * Runs inside a modal {@link ProgressMonitorDialog} so the UI
	 * thread stays responsive during the network round-trip.
	 */
	public static boolean validateCredentials(final Shell shell, final FixedIdentity id)
	{
		if (id == null || !id.isValid()) {
			return false;
		}
		final String email = id.getUsername();
		final String password = id.getPassword();
		// One-element arrays because the anonymous runnable can only capture final locals; they
		// are read only after run returns.
		final Boolean[] loginResult = new Boolean[] { null };
		final Exception[] error = new Exception[] { null };

		try {
			ProgressMonitorDialog progress = new ProgressMonitorDialog(shell);
			progress.run(true, // fork
					false, // cancelable
					new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor)
				{
					monitor.beginTask("Verifying portal credentials\u2026", IProgressMonitor.UNKNOWN);
					try {
						PortalServiceDatabase db = PortalClientFactory.createUnauthenticatedConnection();
						loginResult[0] = Boolean.valueOf(db.login(email, password));
					}
					catch (Exception ex) {
						// Exceptions, including a malformed service URL from the factory, are
						// stored rather than thrown, so they reach the fail-open branch below
						// instead of the dialog's catch.
						error[0] = ex;
					}
					monitor.done();
				}
			});
		}
		catch (InvocationTargetException | InterruptedException ex) {
			// Progress-dialog failure; fail open so the
			// caller isn't stuck behind a broken modal dialog.
			Debug.log.out("PortalCredentialValidator: progress dialog failed; allowing caller through", ex);
			return true;
		}

		if (error[0] != null) {
			// Fail-open on IO/transport failure.
			Debug.log.out("PortalCredentialValidator: network/transport error during validation; allowing caller through",
					error[0]);
			return true;
		}

		// Only an accepted login marks the credentials validated; login returning false skips this
		// and falls through to the reject path.
		if (loginResult[0] != null && loginResult[0].booleanValue()) {
			SystemProperties.getInstance().markCredentialsValidated();
			return true;
		}
		// Explicit portal reject.
		Debug.log.out("PortalCredentialValidator: portal rejected credentials for username " + email);
		return false;
	}
}
