package com.dalvinia.plugin.wpicore.prefs.license;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.portal.common.database.DeviceLoginResult;
import com.peltanor.portal.common.database.OrganizationInfo;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Interactive sign-in to the Web Performance portal for the online application licensing model. The user signs in
 * with the same credentials used on the portal; the issued device token is persisted to {@link DeviceTokenStore}.
 *
 * <p>
 * Sign-in runs in a progress dialog. Multi-organization accounts get an explicit organization picker in the dialog;
 * single-organization accounts skip the picker. The chosen organization is persisted as the installation's primary
 * organization id.
 */
public class OnlineSignInDialog extends TitleAreaDialog {

    private final OnlineLicensingClient _client;
    private final DeviceTokenStore _store;

    private Text _email_field;
    private Text _password_field;
    private Combo _org_combo;
    private Label _org_label;

    /**
     * The completed sign-in, held between the credentials step and the organization-picker step so cancelling the
     * picker can clear the stored token. Null until the credentials step succeeds.
     */
    private DeviceLoginResult _login;

    /**
     * The organization the installation is enrolled under. Zero until an organization has been selected.
     */
    private long _selected_org_id;

    /**
     * Builds its own client and token store.
     */
    public OnlineSignInDialog(Shell parent_shell) {
        this(parent_shell, new OnlineLicensingClient(), new DeviceTokenStore());
    }

    public OnlineSignInDialog(Shell parent_shell, OnlineLicensingClient client, DeviceTokenStore store) {
        super(parent_shell);
        if (client == null || store == null) {
            throw new NullPointerException();
        }
        _client = client;
        _store = store;
        // Resizable so the dialog can grow when the organization row is shown.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell new_shell) {
        super.configureShell(new_shell);
        new_shell.setText("Sign In to Web Performance");
    }

    @Override
    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);
        setTitle("Sign in to run paid load tests");
        setMessage("Use the account you already use on the Web Performance portal. You only need to sign in once on this computer.");
        return control;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        Composite form = new Composite(area, SWT.NONE);
        form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 16;
        layout.marginHeight = 16;
        layout.horizontalSpacing = 10;
        layout.verticalSpacing = 8;
        form.setLayout(layout);

        Label email_label = new Label(form, SWT.NONE);
        email_label.setText("Email:");
        _email_field = new Text(form, SWT.BORDER);
        _email_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label password_label = new Label(form, SWT.NONE);
        password_label.setText("Password:");
        _password_field = new Text(form, SWT.BORDER | SWT.PASSWORD);
        _password_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        _org_label = new Label(form, SWT.NONE);
        _org_label.setText("Organization:");
        _org_label.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
        _org_combo = new Combo(form, SWT.DROP_DOWN | SWT.READ_ONLY);
        _org_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        setOrgPickerVisible(false);

        return area;
    }

    /** Shows or hides the organization picker. It stays hidden (and out of the grid) for single-org accounts. */
    private void setOrgPickerVisible(boolean visible) {
        _org_label.setVisible(visible);
        _org_combo.setVisible(visible);
        ((GridData) _org_label.getLayoutData()).exclude = !visible;
        ((GridData) _org_combo.getLayoutData()).exclude = !visible;
        // Both the exclude flag and the re-layout are needed. A row that is only hidden would
        // still take up space in the grid.
        _org_label.getParent().layout(true, true);
    }

    @Override
    protected void okPressed() {
        //  a sign-in already succeeded (a multi-org account that still has to pick its organization); this press
        //  finalizes that choice rather than sending the credentials to the portal a second time
        if (_login != null && _org_combo.isVisible()) {
            // The combo is read-only and was filled in getOrganizations() order, so the selection
            // index maps straight to the list entry.
            int idx = _org_combo.getSelectionIndex();
            if (idx < 0) {
                setErrorMessage("Please select an organization.");
                return;
            }
            _selected_org_id = _login.getOrganizations().get(idx).getId();
            persistPrimaryOrg(_selected_org_id);
            super.okPressed();
            return;
        }

        // The email is trimmed but the password is not, so spaces in a password are sent as typed.
        final String email = _email_field.getText().trim();
        final String password = _password_field.getText();
        if (email.isEmpty() || password.isEmpty()) {
            setErrorMessage("Enter your email and password.");
            return;
        }
        setErrorMessage(null);

        final DeviceLoginResult[] result = new DeviceLoginResult[1];
        final OnlineLicensingException[] error = new OnlineLicensingException[1];
        try {
            // Runs forked so the network call leaves the UI thread, and it cannot be cancelled.
            // The results come back through one-element arrays because the anonymous runnable can
            // only capture final locals.
            new ProgressMonitorDialog(getShell()).run(true, false, new IRunnableWithProgress() {
                @Override
                public void run(IProgressMonitor monitor) {
                    monitor.beginTask("Signing in...", IProgressMonitor.UNKNOWN);
                    try {
                        result[0] = _client.deviceLogin(email, password, deviceLabel());
                    }
                    catch (OnlineLicensingException ole) {
                        error[0] = ole;
                    }
                    monitor.done();
                }
            });
        }
        catch (InvocationTargetException | InterruptedException ex) {
            // OnlineLicensingException is caught inside the runnable, so this handles only other
            // exceptions and interruption.
            Debug.log.out("OnlineSignInDialog.okPressed - sign-in task failed", ex);
            setErrorMessage("Sign-in failed. Please try again.");
            return;
        }

        if (error[0] != null) {
            setErrorMessage(messageFor(error[0]));
            return;
        }
        if (result[0] == null || result[0].getDeviceToken() == null || result[0].getDeviceToken().isEmpty()) {
            setErrorMessage("Sign-in did not return a device token. Please try again.");
            return;
        }
        // Set before the store call, so cancelPressed clears the store even when storing fails.
        _login = result[0];
        try {
            // The token is stored before any organization is chosen; the picker branch and
            // cancelPressed both depend on this order.
            _store.storeToken(_login.getDeviceToken(), deviceLabel());
        }
        catch (Exception ex) {
            Debug.log.out("OnlineSignInDialog.okPressed - failed to persist device token", ex);
            setErrorMessage("Signed in, but could not save your sign-in on this computer.");
            return;
        }

        //  multi-organization accounts: surface an explicit picker instead of silently binding the installation
        //  to one organization
        List<OrganizationInfo> organizations = _login.getOrganizations();
        if (organizations != null && organizations.size() > 1) {
            _org_combo.removeAll();
            long suggested = _login.getPrimaryOrgId();
            // Falls back to the first entry when the suggested id is not in the list.
            int suggested_idx = 0;
            for (int i = 0; i < organizations.size(); ++i) {
                OrganizationInfo org = organizations.get(i);
                // An organization with no name and id 17 is shown as "Organization 17".
                String display_name = org.getName() == null ? "Organization " + org.getId() : org.getName();
                _org_combo.add(display_name);
                if (org.getId() == suggested) {
                    suggested_idx = i;
                }
            }
            _org_combo.select(suggested_idx);
            setOrgPickerVisible(true);
            // With the credentials locked and _login set, the next OK press takes the picker
            // branch instead of signing in again.
            _email_field.setEnabled(false);
            _password_field.setEnabled(false);
            setMessage("Choose which organization's subscription to use on this computer.");
            return;
        }

        //  single (or unassigned) organization: no choice to make, no picker
        _selected_org_id = organizations != null && organizations.size() == 1
            ? organizations.get(0).getId() : _login.getPrimaryOrgId();
        persistPrimaryOrg(_selected_org_id);
        super.okPressed();
    }

    @Override
    protected void cancelPressed() {
        //  a cancelled org pick must not leave a stored token without a chosen organization
        if (_login != null && _selected_org_id <= 0) {
            _store.clearToken();
            SystemProperties.getInstance().setPrimaryOrganizationId(0);
        }
        super.cancelPressed();
    }

    /** Persists the chosen organization. A failure to save is logged, not shown. */
    private void persistPrimaryOrg(long organization_id) {
        SystemProperties sysprops = SystemProperties.getInstance();
        sysprops.setPrimaryOrganizationId(organization_id);
        try {
            sysprops.save();
        }
        catch (Exception ex) {
            //  the in-memory property stays set for this session
            Debug.log.out("OnlineSignInDialog.persistPrimaryOrg - failed to persist primary org", ex);
        }
    }

    /** The organization selected for this installation, or 0 when none was selected. */
    public long getSelectedOrganizationId() {
        return _selected_org_id;
    }

    private static String deviceLabel() {
        // For example "builder (Linux)"; the label is just the user name when os.name is empty,
        // and "user" when user.name is unset.
        String user = System.getProperty("user.name", "user");
        String os = System.getProperty("os.name", "");
        return os.isEmpty() ? user : user + " (" + os + ")";
    }

    private static String messageFor(OnlineLicensingException ole) {
        // Codes not listed here get the generic message.
        switch (ole.getCode()) {
        case INVALID_CREDENTIALS:
            return "That email or password was not recognized. Please try again.";
        case RATE_LIMITED:
            return "Too many sign-in attempts. Please wait a moment and try again.";
        case PORTAL_UNREACHABLE:
            return "Could not reach Web Performance. Check your connection and try again.";
        default:
            return "Sign-in failed. Please try again.";
        }
    }
}
