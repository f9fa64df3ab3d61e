/*
 * Prompts the user for HTTP credentials in a modal dialog and returns the identity entered.
 * LISTENER is the entry point for non-UI code: it builds a DialogContext for a first request or
 * for rejected credentials and runs the dialog synchronously on the workbench display thread. The
 * chosen identity comes back through an AtomicReference. Inside the dialog, OK is enabled only
 * while the edited identity passes the context's scheme validation, and okPressed checks it again
 * before accepting.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.InteractiveCredentialsPrompt;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.editors.identity.FixedIdentityEditor;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.swt.events.ExpansionLayoutAdapter;

import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class AuthenticationRequiredDialog extends WpiTitleAreaDialog {

	FixedIdentityEditor _editor;
	
	final DialogContext _context;
	
	private FixedIdentity _identity;	
	
	AuthenticationRequiredDialog(Shell shell, DialogContext context) {
		super(shell);
		Assert.isNotNull(context);
		_context = context;
	}	
	
	/**
	 * OK starts disabled; the modify listener enables it once the editor holds an identity the
	 * scheme accepts.
	 */
	protected void setInitialButtonState() {
		setOkEnabled(false);
	}

	protected Control createDialogAreaControl(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new TableWrapLayout());
		
		// The rejection notice sits above the editor and appears only for prompts made through
		// replaceRejectedCredentials.
		if (_context._rejected) {
			final Label lbl = new Label(parent, SWT.NONE);
			lbl.setForeground(ColorCache.CRITICAL_TEXT);
			lbl.setText(TextFactory.getText("AuthenticationRequiredDialog.rejected")); //$NON-NLS-1$
			lbl.setLayoutData(new TableWrapData(TableWrapData.FILL));
		}
		
		_editor = new FixedIdentityEditor(parent, TextFactory.getText("Authentication_Credentials"));
		_editor.setIdentity(_context._oldcredentials);
		if (_context._oldcredentials != null) _editor.clearPassword(); // user name and domain name are preserved, but the old password is not provided.
		
		_editor.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				FixedIdentity newid = _editor.getIdentity();
				setOkEnabled(newid != null && _context._validator.validateIdentity(newid));
			}
		});
		
		// Default selection, such as Enter in a field, goes straight to okPressed, which still
		// refuses input that fails validation.
		_editor.addSelectionListener(new SelectionAdapter() { 
			public void widgetDefaultSelected(SelectionEvent e) {
				okPressed();
			}
		});
		_editor.getControl().setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		
		// The server message is shown read-only in an expandable Details section. DialogContext
		// turns an empty message into null, so no section appears for it.
		if (_context._message != null) {
			final Section section = new Section(parent, Section.TWISTIE | Section.EXPANDED);
			section.setText(TextFactory.getText("Details")); //$NON-NLS-1$
			Text svrblock = new Text(section, SWT.BORDER | SWT.WRAP | SWT.READ_ONLY);
			svrblock.setText(_context._message);
			section.setClient(svrblock);
			
			section.addExpansionListener(new ExpansionLayoutAdapter(parent));
			section.setLayoutData(new TableWrapData(TableWrapData.FILL, TableWrapData.FILL_GRAB));
		}
		
		return parent;
	}

	protected void okPressed() {
		FixedIdentity identity = _editor.getIdentity();
		// A missing or invalid identity leaves the dialog open and _identity unchanged, so a
		// cancelled dialog makes getSelectedIdentity return null.
		if (identity != null && _context._validator.validateIdentity(identity)) {
			_identity = identity;
			super.okPressed();
		}
	}
	
	public FixedIdentity getSelectedIdentity() {
		return _identity;
	}

	static class DialogContext {
		
		public final boolean _rejected;
		public final FixedIdentity _oldcredentials;
		public final HttpAuthenticationScheme _validator;
		public final String _message;
		
		public DialogContext(boolean rejected, FixedIdentity oldcredentials, HttpAuthenticationScheme scheme, String message) {
			_rejected = rejected;
			_oldcredentials = oldcredentials;
			// A null scheme falls back to Basic, so _validator is never null when the dialog
			// validates.
			if (scheme == null) scheme = HttpAuthenticationScheme.Basic;
			_validator = scheme;
			if ("".equals(message)) message = null;
			_message = message;
		}
	}
	
	/**
	 * A listener that can be used to command the GUI to prompt the user for credentials.
	 */
	public final static InteractiveCredentialsPrompt LISTENER = new InteractiveCredentialsPrompt() {
		
		// Returns null when PlatformUI.getWorkbench() returns null; otherwise returns the
		// display's thread.
		public Thread getUiThread() {
			IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench == null) return null;
			return workbench.getDisplay().getThread();
		}
		
		public FixedIdentity getCredentials(HttpAuthenticationScheme scheme, String message) {
			final DialogContext context = new DialogContext(false, null, scheme, message);
			return promptForCredentials(context);
		}

		public FixedIdentity replaceRejectedCredentials(FixedIdentity rejected, HttpAuthenticationScheme scheme, String message) {
			final DialogContext context = new DialogContext(true, rejected, scheme, message);
			return promptForCredentials(context);
		}

		private FixedIdentity promptForCredentials(final DialogContext context) {
			final AtomicReference<FixedIdentity> result = new AtomicReference<FixedIdentity>();
			// syncExec blocks the calling thread until the dialog closes, and the AtomicReference
			// carries the identity back from the UI thread. When called on the UI thread itself,
			// syncExec runs the runnable directly.
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					AuthenticationRequiredDialog dialog = new AuthenticationRequiredDialog(ActiveWindowShellProvider.INSTANCE.getShell(), context);
					dialog.setBlockOnOpen(true);
					dialog.open();
					// Stores null when the user cancelled.
					result.set(dialog.getSelectedIdentity());
				}
			});
			return result.get();		}
	};

}
