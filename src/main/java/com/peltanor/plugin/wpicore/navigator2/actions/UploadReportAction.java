/*
 * Uploads a report file chosen by the user to S3, beside a load test result already on the portal,
 * then records the report's URL on that result's portal record. The constructor enables the action
 * only for one uploaded result with an S3 URL. run() repeats those checks, confirms the portal
 * sign-in, asks for a file and derives the target key from the result's URL. The network work then
 * runs in a background Job, which reports back through dialogs on the UI thread.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.webservice.UploadCredentials;
import com.dalvinia.cloud.AwsServiceFactory;
import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.cloud.services.S3UploadService;
import com.dalvinia.commandline.S3FileUploaderV2;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.DashboardUrlService;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalCredentialValidator;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class UploadReportAction extends Action {
    private NavigatorSelection _selection;

    public UploadReportAction(NavigatorSelection selection) {
        _selection = selection;
        setText("Upload test report to portal...");

        boolean enabled = false;
        if (_selection.getSelectedLoadtestResults().size() == 1) {
            LoadtestResult result = _selection.getSelectedLoadtestResults().iterator().next();
            enabled = result.isUploadedToPortal() && result.getS3Url() != null;
        }
        setEnabled(enabled);
    }

    @Override
    public void run() {
        // Repeats the constructor's enablement tests, so run() quietly does nothing if the
        // selection no longer holds exactly one uploaded result with an S3 URL.
        if (_selection.getSelectedLoadtestResults().size() != 1) return;

        LoadtestResult result = _selection.getSelectedLoadtestResults().iterator().next();
        if (!result.isUploadedToPortal() || result.getS3Url() == null) return;

        Shell shell = PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();

        // Uploading needs a signed-in portal account
        FixedIdentity portalAccount = SystemProperties.getInstance().getPortalCredentials();
        // The && short-circuits, so validateCredentials is only called when saved credentials
        // exist and pass their own isValid() check.
        boolean bValidPortalAccount = (portalAccount != null && portalAccount.isValid()) &&
                PortalCredentialValidator.validateCredentials(shell, portalAccount);

        if (!bValidPortalAccount) {
            MessageDialog.openInformation(
                shell,
                "Portal Sign-In Required",
                "Uploading a report to the portal requires a signed-in portal account.\n\n" +
                "Your saved portal credentials are missing or were not accepted. Update them in " +
                "Preferences \u2192 Portal Account, then try again.");
            return;
        }

        FileDialog dlg = new FileDialog(shell, SWT.OPEN);
        dlg.setFilterExtensions(new String[] { "*.pdf;*.docx", "*.*" });
        dlg.setFilterNames(new String[] { "Report files (PDF, DOCX)", "All files" });
        dlg.setText("Select report file to upload");

        String filePath = dlg.open();
        // A cancelled dialog returns null. Either that or a path that does not exist ends the
        // action with no message.
        if (filePath == null) return;

        File reportFile = new File(filePath);
        if (!reportFile.exists()) return;

        String s3Url = result.getS3Url();
        String reportFileName = reportFile.getName();
        int extensionIndex = reportFileName.lastIndexOf('.');
        String extension = extensionIndex >= 0 ? reportFileName.substring(extensionIndex) : "";
        String reportS3Url = s3Url.substring(0, s3Url.lastIndexOf('.')) + ".report" + extension;
        // The key is everything after the first ".com/", so the example above yields
        // "a/r.report.pdf".
        String s3Key = reportS3Url.substring(reportS3Url.indexOf(".com/") + 5);

        final String bucket = "example-bucket";
        final String finalS3Key = s3Key;
        final String finalS3Url = s3Url;
        final String finalReportS3Url = reportS3Url;
        final File finalReportFile = reportFile;

        Job uploadJob = new Job("Uploading report") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Two units of work: one for the file upload and one for the portal record update,
                // each marked by worked(1).
                monitor.beginTask("Uploading report to portal", 2);

                try {
                    // The job reads the saved credentials again. It asks the portal for upload
                    // credentials using the organisation id parsed from the result's S3 path, and
                    // those credentials become the AWS key pair.
                    FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
                    PortalServiceDatabase portal = new NewPortalClientAccessor(id).getClient();

                    String s3UrlPath = DashboardUrlService.extractS3Key(finalS3Url);
                    long orgId = DashboardUrlService.extractOrgId(s3UrlPath);
                    UploadCredentials uploadCreds = portal.getS3UploadPermission(orgId);
                    AwsCredentials awsCreds = new AwsCredentials(uploadCreds._access_key, uploadCreds._secret_key);

                    monitor.subTask("Uploading report file");
                    S3FileUploaderV2 uploader = S3UploadService.createFileUploader(awsCreds, bucket, finalS3Key, finalReportFile);
                    uploader.setS3Operations(AwsServiceFactory.createS3Operations(awsCreds.getAccessKey(), awsCreds.getSecretKey(), "us-east-1"));
                    uploader.execute();
                    monitor.worked(1);

                    monitor.subTask("Updating portal record");
                    // Runs only after execute() returns without throwing, so the portal receives
                    // the new report URL only once the upload step has finished.
                    portal.updateTestResultReportUrl(finalS3Url, finalReportS3Url, orgId);
                    monitor.worked(1);

                    // SWT widgets must be used on the display thread, so the success and failure
                    // dialogs are posted with asyncExec from this background job.
                    Display.getDefault().asyncExec(() -> {
                        MessageDialog.openInformation(
                            PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                            "Report Uploaded",
                            "Report uploaded successfully and associated with the test result on the portal.");
                    });

                } catch (Exception e) {
                    Debug.log.out("UploadReportAction: Failed to upload report", e);
                    Display.getDefault().asyncExec(() -> {
                        MessageDialog.openError(
                            PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
                            "Upload Failed",
                            "Failed to upload report:\n\n" + e.getMessage());
                    });
                    // Any exception from the credential lookup, upload or portal update ends up
                    // here. It is logged and shown to the user, and the job ends with
                    // CANCEL_STATUS without calling monitor.done().
                    return Status.CANCEL_STATUS;
                }

                monitor.done();
                return Status.OK_STATUS;
            }
        };

        // Marks the job as user-initiated so the workbench shows its progress.
        uploadJob.setUser(true);
        uploadJob.schedule();
    }
}
