/*
 * Tells the user that a new portal account awaits confirmation, while an
 * AccountConfirmationAwaiter created in the constructor polls the portal in the background. In
 * blocking mode the only button is Cancel, and closing stops the polling. Otherwise the button is
 * Hide, open returns at once, and closing only slows polling to every 2 minutes, so confirmation
 * can still be detected after the dialog is gone.
 */
package com.dalvinia.plugin.wpicore.portal;

import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Duration;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

class AccountConfirmationPendingDialog extends MessageDialog {

	public AccountConfirmationPendingDialog(Shell shell, boolean block_for_cancellation, PortalServiceDatabase db, FixedIdentity id) {
		super(shell,
				TextFactory.getText("AccountConfirmationPendingDialog.title"),
				null,
				TextFactory.getText("AccountConfirmationPendingDialog.message", new Object[]{id.getUsername()}),
				MessageDialog.CONFIRM,
				new String [] {block_for_cancellation? IDialogConstants.CANCEL_LABEL : TextFactory.getText("Hide")},
				0);

		_block_for_cancellation = block_for_cancellation;
		// Polling starts here at construction, before open, so a confirmation may arrive before
		// the dialog is shown.
		_awaiter = new AccountConfirmationAwaiter(db, id, this);

		setBlockOnOpen(block_for_cancellation);
	}

	@Override
	public int open() {
		// If login already succeeded, the dialog is never shown and OK is returned directly.
		if(_awaiter.isSuccessfull()) {
			return OK;
		}else {
			return super.open();
		}
	}

	@Override
	public boolean close() {
		if(_block_for_cancellation) {
			_awaiter.cancel();

		}else {
			// In non-blocking mode closing only hides the dialog. The awaiter keeps polling at a
			// slower rate and can still save credentials later.
			_awaiter.setPollingPeriod(new Duration(2L, Duration.Unit.MINUTES));
		}
		return super.close();
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		parent = new Composite(parent, SWT.NULL);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		parent.setLayout(new GridLayout());

		Label lbl = new Label(parent, SWT.NULL);
		lbl.setText(TextFactory.getText("AccountConfirmationPendingDialog.waiting"));
		lbl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		ProgressBar bar = new ProgressBar(parent, SWT.HORIZONTAL | SWT.SMOOTH | SWT.INDETERMINATE);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

		return parent;
	}

	public AccountConfirmationAwaiter getConfirmationAwaiter() {
		return _awaiter;
	}

	private final AccountConfirmationAwaiter _awaiter;
	private final boolean _block_for_cancellation;

}
