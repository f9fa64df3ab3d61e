/*
 * Offers to add a certificate to the system certificate store, using a yes/no dialog whose answer
 * can be remembered under a fixed settings key. Choosing Yes runs performOkAction, which installs
 * the certificate under a busy cursor. Any failure is logged, not shown to the user.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.net.ssl.SystemCertificateStore;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import java.lang.reflect.InvocationTargetException;
import java.security.cert.X509Certificate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

class InstallCertificateDialog extends RememberChoiceDialog
{
	public InstallCertificateDialog(Shell shell, SystemCertificateStore store, X509Certificate cert)
	{
		// Identifies where a remembered answer for this dialog is stored.
		super(shell, "c.w.p.w.r.InstallCertificateDialog");
		_store = store;
		_cert = cert;
	}

	@Override
	protected boolean isYesNo() { return true; }

	@Override
	protected int getDefaultButtonId() { return IDialogConstants.YES_ID; }

	@Override
	protected int getDetailMessageWidth() { return 450; }

	@Override
	protected void performOkAction()
	{
		try {
			// busyCursorWhile keeps the UI responsive and shows a busy cursor while the store is
			// updated.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(TextFactory.getText("InstallCertificateDialog.installing"), IProgressMonitor.UNKNOWN);
					try {
						InstallCertificateDialog.this._store.addCertificate(InstallCertificateDialog.this._cert);
					}
					catch(Exception ex) {
						// The runnable's signature only allows InvocationTargetException and
						// InterruptedException, so store errors are wrapped. On failure
						// monitor.done is skipped.
						throw new InvocationTargetException(ex);
					}
					monitor.done();
				}
			});
		}
		catch (Exception ex) {
			// Install errors are only logged, and the dialog closes as if the install had
			// succeeded.
			Debug.log.out("InstallCertificateDialog - error installing certificate: ", ex);
		}
	}

	final SystemCertificateStore _store;
	final X509Certificate _cert;
}
