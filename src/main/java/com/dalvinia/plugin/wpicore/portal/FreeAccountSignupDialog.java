/*
 * Collects an e-mail and password in a title-area dialog, tries to sign in to the portal with
 * them, and on success stores them as the portal credentials before closing with OK. The three
 * static entry points open the same dialog with different message keys and return its open result.
 * A refused sign-in keeps the dialog open with the error in the message area so the user can
 * retry; a failure to save the settings is only logged and the dialog still closes with OK.
 */
package com.dalvinia.plugin.wpicore.portal;

import java.io.IOException;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;

/**
 * Asks for the user's portal account (e-mail and password) and signs in with it; the account is kept in the
 * settings once the portal accepts it. OK (0) is returned only then.
 */
public class FreeAccountSignupDialog extends WpiTitleAreaDialog {
	public static int openDemoModeAcceptanceDialog(Shell shell) {
		return new FreeAccountSignupDialog(shell, "FreeAccountSignupDialog.message.demo").open();
	}

	public static int openAccountLoginForLicenseDialog(Shell shell) {
		return new FreeAccountSignupDialog(shell, "FreeAccountSignupDialog.message.license").open();
	}

	public static int openAccountRequiredForDemoExtensionDialog(Shell shell) {
		return new FreeAccountSignupDialog(shell, "FreeAccountSignupDialog.message.demo_extension").open();
	}

	private final String _message_key;
	private Text _email;
	private Text _password;

	private FreeAccountSignupDialog(Shell shell, String message_key) {
		super(shell);
		_message_key = message_key;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		setTitle(TextFactory.getText("FreeAccountSignupDialog.title"));
		setMessage(TextFactory.getText(_message_key));
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		new Label(body, SWT.NONE).setText(TextFactory.getText("FreeAccountSignupDialog.email"));
		_email = new Text(body, SWT.BORDER);
		_email.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(body, SWT.NONE).setText(TextFactory.getText("FreeAccountSignupDialog.password"));
		_password = new Text(body, SWT.BORDER | SWT.PASSWORD);
		_password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Only the user name is prefilled from stored credentials; the password must be typed
		// again.
		FixedIdentity stored = SystemProperties.getInstance().getPortalCredentials();
		if (stored != null)
			_email.setText(stored.getUsername());
		return body;
	}

	@Override
	protected void okPressed() {
		// The e-mail is trimmed but the password is used exactly as typed.
		FixedIdentity id = new FixedIdentity(_email.getText().trim(), _password.getText(), null, null);
		try {
			// The client is built only to test the sign-in and is then dropped;
			// NewPortalClientAccessor throws IOException when the portal can't be reached or
			// refuses the identity.
			new NewPortalClientAccessor(id).getClient();
		} catch (IOException e) {
			Debug.log.out("FreeAccountSignupDialog: sign-in refused", e);
			setMessage(e.getMessage(), IMessageProvider.ERROR);
			return;
		}
		SystemProperties sysprops = SystemProperties.getInstance();
		// Set in memory first, then persisted by save.
		sysprops.setPortalCredentials(id);
		try {
			sysprops.save();
		} catch (Exception e) {
			Debug.log.out("FreeAccountSignupDialog: failed to save the portal account", e);
		}
		super.okPressed();
	}
}
