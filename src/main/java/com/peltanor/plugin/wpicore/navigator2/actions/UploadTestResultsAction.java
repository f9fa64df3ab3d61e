/*
 * Opens one test-results upload dialog per selected load test result, after confirming that a
 * signed-in portal account is available. Enablement is fixed in the constructor to exactly one
 * selected result.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.dialogs.TestResultsUploadDialog;
import com.dalvinia.plugin.wpicore.portal.PortalCredentialValidator;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class UploadTestResultsAction extends Action {
	
	private NavigatorSelection _selection;
	
	public UploadTestResultsAction(NavigatorSelection selection) {
		_selection = selection;
		setText("Upload test results to portal...");

		setEnabled(_selection.getSelectedLoadtestResults().size() == 1);
	}

	public void run() {
        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();

        FixedIdentity portalAccount = SystemProperties.getInstance().getPortalCredentials();
        // validateCredentials runs only when credentials exist and report themselves valid. If
        // either check fails, the user is told to update them and no dialog opens.
        boolean bValidPortalAccount = (portalAccount != null && portalAccount.isValid()) &&
                PortalCredentialValidator.validateCredentials(shell, portalAccount);

        if (!bValidPortalAccount) {
            MessageDialog.openInformation(
                    shell,
                    "Portal Sign-In Required",
                    "Uploading test results to the portal requires a signed-in portal account.\n\n" +
                    "Your saved portal credentials are missing or were not accepted. Update them in " +
                    "Preferences \u2192 Portal Account, then try again.");
            return;
        }

		// Every dialog receives the first selected repository, cast to Repository. At least one
		// repository must be in the selection, or next() throws NoSuchElementException.
		for(LoadtestResult result : _selection.getSelectedLoadtestResults()) {
			TestResultsUploadDialog dlg = new TestResultsUploadDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), 
					result, (Repository) _selection.getSelectedRepositories().iterator().next());
			dlg.open();			
		}
	}
}
