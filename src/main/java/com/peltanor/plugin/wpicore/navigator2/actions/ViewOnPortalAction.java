/*
 * Opens the portal in the browser for a load test result that has already been uploaded. The
 * constructor enables the action only for a single uploaded result. run() checks the upload state
 * again, then the portal sign-in, and only then opens the portal page.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.plugin.wpicore.portal.PortalCredentialValidator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class ViewOnPortalAction extends Action {

    private NavigatorSelection _selection;

    public ViewOnPortalAction(NavigatorSelection selection) {
        _selection = selection;
        setText("View test results on portal");

        // Enable only if exactly one uploaded test result is selected
        boolean enabled = false;
        if (_selection.getSelectedLoadtestResults().size() == 1) {
            LoadtestResult result = _selection.getSelectedLoadtestResults().iterator().next();
            enabled = result.isUploadedToPortal();
        }
        setEnabled(enabled);
    }

    @Override
    public void run() {
        // A selection other than exactly one result makes run() do nothing, without a message.
        if (_selection.getSelectedLoadtestResults().size() != 1) return;

        LoadtestResult result = _selection.getSelectedLoadtestResults().iterator().next();

        // Unlike the selection check, a result that was never uploaded gets an explanatory dialog.
        // That dialog is parented to the display's active shell rather than the modal dialog
        // shell.
        if (!result.isUploadedToPortal()) {
            MessageDialog.openInformation(
                Display.getCurrent().getActiveShell(),
                "Not Uploaded",
                "This test result has not been uploaded to the portal.\n\n" +
                "Use 'Upload to portal...' to upload it first.");
            return;
        }

        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();

        FixedIdentity portalAccount = SystemProperties.getInstance().getPortalCredentials();
        // Reached only for uploaded results; validateCredentials is skipped when no credentials
        // are saved or they fail isValid().
        boolean bValidPortalAccount = (portalAccount != null && portalAccount.isValid()) &&
                PortalCredentialValidator.validateCredentials(shell, portalAccount);

        if (!bValidPortalAccount) {
            MessageDialog.openInformation(
                    shell,
                    "Portal Sign-In Required",
                    "Viewing test results on the portal requires a signed-in portal account.\n\n" +
                    "Your saved portal credentials are missing or were not accepted. Update them in " +
                    "Preferences \u2192 Portal Account, then try again.");
            return;
        }

        try {
            // The same fixed portal home page opens for every result; nothing from the selected
            // result goes into the URL.
            String portalUrl = "https://portal.example/portal/pages/home/Home";
            PortalActions.openURL(portalUrl);
        } catch (Exception e) {
            // A failure to open the page is logged and shown as an error dialog carrying the
            // exception's message.
            Debug.log.out("ViewOnPortalAction: Failed to open portal", e);
            MessageDialog.openError(
                Display.getCurrent().getActiveShell(),
                "Error",
                "Failed to open portal:\n\n" + e.getMessage());
        }
    }
}
