/*
 * Builds the authentication dialog's controls on a bare shell for the Basic scheme and gives it an
 * identity with an empty password. Pressing OK with that identity must leave no identity for the
 * caller to take.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (the Maven build runs the tests under xvfb-run).
 */
class AuthenticationRequiredDialogTest
{
	@Test
	void identityRefusedOnEnterIsNotReturnedToTheCaller()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			AuthenticationRequiredDialog dialog = new AuthenticationRequiredDialog(shell,
				new AuthenticationRequiredDialog.DialogContext(false, null, HttpAuthenticationScheme.Basic, null));
			// Only the dialog area is built, so OK can be pressed without the dialog opening or
			// blocking.
			dialog.createDialogAreaControl(shell);
			// Basic needs a password: Enter keeps the dialog open, and a cancel then must give no identity
			dialog._editor.setIdentity(new FixedIdentity("ann", "", null, null));
			dialog.okPressed();

			// The refused identity must not be handed back as the selected one.
			assertNull(dialog.getSelectedIdentity());
		}
		finally
		{
			shell.dispose();
		}
	}
}
