/*
 * Builds a dialog that explains why a feature is blocked and offers one action button, chosen from
 * the stored portal credentials and the privilege check result. createContents sets the title and
 * message, createDialogArea adds the explanatory label, and createButtonsForButtonBar adds the
 * action and Cancel buttons. Each of these three reads the credentials again and applies the same
 * order of cases: re-entry needed, then not logged in, then no result, then the result's status.
 * The actions open the account login, the privilege preference page, or a portal subscription or
 * upgrade page, and each also closes this dialog.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.privilege.PrivilegeCheckResult;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Dialog that guides users through obtaining and installing a license
 * for privileged features.
 * 
 * <p>This dialog is shown when a user attempts to access a privileged
 * feature without sufficient license/entitlements.</p>
 */
public class LicenseGuidanceDialog extends TitleAreaDialog {
	
	/**
	 * Inserted as the argument of the message texts so they name the blocked feature.
	 */
	private final String _featureName;
	/**
	 * May be null; a null result is handled like the not-logged-in case rather than by reading its
	 * status.
	 */
	private final PrivilegeCheckResult _result;

	/**
	 * Creates a new LicenseGuidanceDialog with privilege check result.
	 * 
	 * @param parentShell the parent shell for the dialog
	 * @param featureName the descriptive name of the feature requiring elevated privileges
	 * @param result the privilege check result containing detailed failure information
	 */
	public LicenseGuidanceDialog(Shell parentShell, String featureName, PrivilegeCheckResult result) {
		super(parentShell);
		this._featureName = featureName;
		this._result = result;
		setShellStyle(67696);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The window title comes from the text key, with the English phrase passed as its
		// argument.
		newShell.setText(TextFactory.getText("LicenseGuidance.title", new Object[] { "License Required" }));
	}

	@Override
	protected Control createContents(Composite parent) {
		// The title area exists only after the superclass builds the contents, so setTitle and
		// setMessage must come after this call.
		Control contents = super.createContents(parent);
		
		setTitle(TextFactory.getText("LicenseGuidance.header", new Object[] { "Feature Requires License" }));
		
		String message;
		// Credentials are read fresh, so the text reflects the state at the moment the dialog
		// opens.
		FixedIdentity creds = SystemProperties.getInstance().getPortalCredentials();
		boolean isLoggedIntoPortal = creds != null && creds.isValid();
		boolean needsReauth = creds != null && creds.hasUsernameHint();
		
		// The re-entry case is tested first, so credentials that carry a username hint get this
		// message even when isValid is true.
		if (needsReauth) {
			message = "Your portal credentials need to be re-entered. Your machine configuration may have changed.";
		} else if (!isLoggedIntoPortal) {
			message = TextFactory.getText("LicenseGuidance.login_required", new Object[] { _featureName });
		} else if (_result == null) {
			message = TextFactory.getText("LicenseGuidance.login_required", new Object[] { _featureName });
		} else {
			// Both REQUIRES_LOGIN and any status not listed get the license_required text.
			switch (_result.getStatus()) {
				case REQUIRES_LOGIN:
					message = TextFactory.getText("LicenseGuidance.license_required", new Object[] { _featureName });
					break;
				case REQUIRES_SUBSCRIPTION:
					message = TextFactory.getText("LicenseGuidance.subscription_required", new Object[] { _featureName });
					break;
				case REQUIRES_UPGRADE:
					message = TextFactory.getText("LicenseGuidance.upgrade_required", new Object[] { _featureName });
					break;
				default:
					message = TextFactory.getText("LicenseGuidance.license_required", new Object[] { _featureName });
					break;
			}
		}
		setMessage(message);
		
		return contents;
	}

	/**
	 * Create the dialog area content.
	 * 
	 * @param parent the parent composite
	 * @return the created control
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// The superclass area is the parent for the container, which then holds the info label and
		// the spacer.
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, 0);
		container.setLayoutData(new GridData(1808));
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		container.setLayout(layout);
		
		Label infoLabel = new Label(container, 64);
		// A preferred width of 400 pixels is set for the info label.
		GridData gd = new GridData(768);
		gd.widthHint = 400;
		infoLabel.setLayoutData(gd);
		
		String infoText;
		// Uses the same order of cases as createContents, so the message and this text stay
		// paired; a change to one chain needs the same change in the other.
		FixedIdentity creds = SystemProperties.getInstance().getPortalCredentials();
		boolean isLoggedIntoPortal = creds != null && creds.isValid();
		boolean needsReauth = creds != null && creds.hasUsernameHint();
		
		if (needsReauth) {
			infoText = "Please log in again to verify your account. This can happen when your machine configuration changes.";
		} else if (!isLoggedIntoPortal) {
			infoText = TextFactory.getText("LicenseGuidance.login_info");
		} else if (_result == null) {
			infoText = TextFactory.getText("LicenseGuidance.login_info");
		} else {
			switch (_result.getStatus()) {
				case REQUIRES_LOGIN:
					infoText = TextFactory.getText("LicenseGuidance.install_info");
					break;
				case REQUIRES_SUBSCRIPTION:
					infoText = TextFactory.getText("LicenseGuidance.subscription_info");
					break;
				case REQUIRES_UPGRADE:
					infoText = TextFactory.getText("LicenseGuidance.upgrade_info");
					break;
				default:
					infoText = TextFactory.getText("LicenseGuidance.install_info");
					break;
			}
		}
		infoLabel.setText(infoText);
		
		// An empty label with a 10 pixel height hint leaves space below the info text.
		Label spacer = new Label(container, 0);
		gd = new GridData();
		gd.heightHint = 10;
		spacer.setLayoutData(gd);
		
		return area;
	}

	/**
	 * Create the dialog buttons.
	 * 
	 * @param parent the parent composite
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		String buttonText;
		SelectionListener actionListener;
		
		// A third independent read of the credentials decides which action the button gets.
		FixedIdentity creds = SystemProperties.getInstance().getPortalCredentials();
		boolean isLoggedIntoPortal = creds != null && creds.isValid();
		boolean needsReauth = creds != null && creds.hasUsernameHint();
		
		if (needsReauth) {
			buttonText = "Re-enter Your Credentials";
			actionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Closes this dialog before opening the login dialog.
					cancelPressed();
					AccountActionDialog.openAccountLoginForLicenseDialog(getShell());
				}
			};
		} else if (!isLoggedIntoPortal) {
			buttonText = TextFactory.getText("LicenseGuidance.login_button", new Object[] { "Login to Your Account" });
			actionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					cancelPressed();
					AccountActionDialog.openAccountLoginForLicenseDialog(getShell());
				}
			};
		} else if (_result == null) {
			buttonText = TextFactory.getText("LicenseGuidance.login_button", new Object[] { "Login to Your Account" });
			actionListener = new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The null-result case uses the same login action as the not-logged-in case.
					cancelPressed();
					AccountActionDialog.openAccountLoginForLicenseDialog(getShell());
				}
			};
		} else {
			switch (_result.getStatus()) {
				case REQUIRES_LOGIN:
					buttonText = TextFactory.getText("LicenseGuidance.install_button", new Object[] { "Install License" });
					actionListener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							cancelPressed();
							// Opens preferences on the privilege page, with that page as the only
							// node shown.
							PreferenceDialog dialog = 
								PreferencesUtil.createPreferenceDialogOn(
									getShell(), 
									"com.dalvinia.plugin.wpicore.prefs.privilege", 
									new String[]{"com.dalvinia.plugin.wpicore.prefs.privilege"}, 
									null);
							dialog.open();
						}
					};
					break;
				case REQUIRES_SUBSCRIPTION:
					buttonText = TextFactory.getText("LicenseGuidance.subscribe_button", new Object[] { "View License Options" });
					actionListener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// The subscription page is opened first, then this dialog closes.
							PortalActions.openSubscriptionPage();
							cancelPressed();
						}
					};
					break;
				case REQUIRES_UPGRADE:
					buttonText = TextFactory.getText("LicenseGuidance.upgrade_button", new Object[] { "Upgrade Your Plan" });
					actionListener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Same order as the subscription case: open the upgrade page, then
							// close.
							PortalActions.openUpgradePage();
							cancelPressed();
						}
					};
					break;
				default:
					buttonText = TextFactory.getText("LicenseGuidance.install_button", new Object[] { "Install License" });
					actionListener = new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							cancelPressed();
							PreferenceDialog dialog = 
								PreferencesUtil.createPreferenceDialogOn(
									getShell(), 
									"com.dalvinia.plugin.wpicore.prefs.privilege", 
									new String[]{"com.dalvinia.plugin.wpicore.prefs.privilege"}, 
									null);
							dialog.open();
						}
					};
					break;
			}
		}
		
		// The action button is the default button and takes OK_ID, and the chosen listener is
		// added to it.
		Button actionButton = createButton(parent, IDialogConstants.OK_ID, buttonText, true);
		if (actionListener != null) {
			actionButton.addSelectionListener(actionListener);
		}
		// Cancel is created last and is not the default button.
		createButton(parent, IDialogConstants.CANCEL_ID, 
				 TextFactory.getText("Cancel", new Object[] { "Cancel" }), false);
	}
}
