package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.OrganizationInfo;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.peltanor.portal.common.database.controller.S3Path;
import com.peltanor.portal.common.webservice.ClientException;
import com.peltanor.portal.common.webservice.UploadCredentials;
import com.dalvinia.cloud.abstraction.AwsCredentials;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;

import java.io.File;
import java.text.DateFormat;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog box that provides support for uploading a load test result to S3.
 */
public class TestResultsUploadDialog extends TitleAreaDialog implements SelectionListener {

    /**
     * The load test result that will be uploaded.
     */
    private LoadtestResult _result;

    /**
     * The repository.
     */
    private Repository _repository;

    /**
     * Notified when the upload completes or fails.
     */
    private IUploadCompletionListener _upload_listener;

    /**
     * These read-only fields show the result's details. The test name is read again in okPressed
     * for the portal record.
     */
    private Text _test_name;
    private Text _max_vus;
    private Text _start_time;
    // Filled in by the background thread that fetches the organizations
    private Combo _org_chooser;

    // Holds optional report file path
    private Text _report_path;

    // Which organizations the user can upload to
    private volatile OrganizationInfo[] _organizations;

    /**
     * The repository is needed after a successful upload, when the result's entry is removed and
     * added back.
     */
    public TestResultsUploadDialog(Shell parentShell, LoadtestResult result, Repository repository) {
        super(parentShell);

        // Grab the load test result
        this._result = result;
        this._repository = repository;
    }

    public void setUploadCompletionListener(IUploadCompletionListener listener) {
        _upload_listener = listener;
    }

    /**
     * The title is set after super.createContents, once the title area exists.
     */
    @Override
    protected Control createContents(Composite parent) {
        Control c = super.createContents(parent);

        setTitle(TextFactory.getText("Upload_Test_Results"));
        setMessage(TextFactory.getText("TestResultUploadDialog.message", new Object[] { _result.getName() }), IMessageProvider.INFORMATION);

        return c;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        final Composite _body = new Composite(composite, SWT.NONE);
        _body.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 20;
        layout.marginWidth = 20;
        _body.setLayout(layout);
        
        addLabel(_body, TextFactory.getText("TestResultUploadDialog.org_label"));
        // The combo is read-only, and its items are built in the same order as _organizations, so
        // its selection index points straight into that array.
        _org_chooser = new Combo(_body, SWT.DROP_DOWN | SWT.READ_ONLY);
        _org_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

        addLabel(_body, TextFactory.getText("TestResultUploadDialog.test_label"));
        _test_name = new Text(_body, SWT.BORDER);
        _test_name.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        _test_name.setText(_result.getName()); 
        _test_name.setEditable(false);

        addLabel(_body, TextFactory.getText("TestResultUploadDialog.vus_label"));
        _max_vus = new Text(_body, SWT.BORDER);
        _max_vus.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        _max_vus.setText(Integer.toString(_result.getMaxUsers()));
        _max_vus.setEditable(false);

        addLabel(_body, TextFactory.getText("Start_Time"));
        _start_time = new Text(_body, SWT.BORDER);
        _start_time.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        _start_time.setText(DateFormat.getDateTimeInstance().format(_result.getStartTime()));
        _start_time.setEditable(false);

        // Optional report file
        addLabel(_body, "Report file (optional)");
        Composite report_row = new Composite(_body, SWT.NONE);
        report_row.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        GridLayout report_layout = new GridLayout(2, false);
        report_layout.marginWidth = 0;
        report_layout.marginHeight = 0;
        report_row.setLayout(report_layout);
        _report_path = new Text(report_row, SWT.BORDER);
        _report_path.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
        _report_path.setEditable(false);
        Button browse_button = new Button(report_row, SWT.PUSH);
        browse_button.setText("Browse...");
        browse_button.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dlg = new FileDialog(getShell(), SWT.OPEN);
                // The first pattern matches both PDF and DOCX through the semicolon list. Cancel
                // returns null and leaves any earlier path in place.
                dlg.setFilterExtensions(new String[] { "*.pdf;*.docx", "*.*" });
                dlg.setFilterNames(new String[] { "Report files (PDF, DOCX)", "All files" });
                String path = dlg.open();
                if (path != null) _report_path.setText(path);
            }
        });

        _body.layout();

        // Kick off retrieval of organizations in background
        new Thread() {
            @Override
            public void run() {
                try {

                    // load the credentials for the site
                    FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();

                    // we need the user to re-authenticate with the portal
                    if (id != null && id.hasUsernameHint()) {
                        Debug.log.out("TestResultsUploadDialog: Credentials need re-authentication");
                    }

                    // Get the portal client
                    NewPortalClientAccessor portalAccessor = new NewPortalClientAccessor(id);
                    PortalServiceDatabase portal = portalAccessor.getClient();

                    // get a list of organizations from the portal; handle null defensively
                    OrganizationInfo[] _fetched = portal.getOrganizationInfos();
                    // Null becomes an empty array, so okPressed can tell "loaded, none" (length 0)
                    // from "still loading" (null). If an exception occurs before this line, the
                    // field stays null.
                    _organizations = (_fetched == null) ? new OrganizationInfo[0] : _fetched;

                    // no accessible organizations: disable the upload button and show a
                    // message. Results must go to an organization.
                    if (_organizations.length == 0) {
                        Debug.log.out("TestResultsUploadDialog: user has no organization; upload unavailable");
                        disableUploadWithMessage("You need an organization to upload results to your online account. Purchase a subscription, or ask an organization administrator to invite you.");
                        return;
                    }

                    String[] orgs = new String[_organizations.length];
                    for (int i = 0; i < orgs.length; ++i) orgs[i] = _organizations[i]._name;
                    // Index 0 is preselected, so the first organization is the default target.
                    AsyncUpdater.getInstance().updateCombo(_org_chooser, orgs, 0);
                }
                catch (Exception e) {
                    Debug.log.out("TestResultsUploadDialog.run() - failed to load organizations", e);
                    // a failed retrieval disables the upload button
                    disableUploadWithMessage("Could not load your organizations: " + e.getMessage() + "\nCheck your connection and try again.");
                }
            }
        }.start();

        return composite;
    }

    private void addLabel(Composite top, String text) {
        Label label = new Label(top, SWT.NONE);
        label.setText(text);
        label.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false));
    }

    /**
     * Disables the OK/upload button with the given explanatory message. Runs
     * on the UI thread and is safe to call from background threads.
     */
    private void disableUploadWithMessage(final String message) {
        // The fetch can finish after the dialog has closed. getShell is then null or disposed, so
        // the update is dropped. The check is repeated inside the runnable because the shell can
        // be disposed before the runnable runs.
        final Shell shell = getShell();
        if (shell == null || shell.isDisposed()) return;

        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                if (shell.isDisposed()) return;
                setErrorMessage(message);
                // The button bar may not exist yet or may be disposed.
                Button ok = getButton(OK);
                if (ok != null && !ok.isDisposed()) {
                    ok.setEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean close() {
        return super.close();
    }

    public String getTitle() {
        return "";
    }

    /**
     * Both guards return without closing, so the user stays in the dialog. Past them, the dialog
     * closes after scheduling, after a credential error, or after any other exception in the try,
     * which is only logged.
     */
    @Override
    protected void okPressed() {

        // block the upload if the organization list hasn't loaded yet
        if (_organizations == null) {
            MessageDialog.openInformation(
                getShell(),
                TextFactory.getText("Upload_Test_Results"),
                "Your organizations are still loading. Please wait a moment and try again."
            );
            return;
        }

        // if the user has no organization to upload to, they can't close the
        // dialog with OK. Purchase a subscription, or ask an organization
        // administrator to invite them.
        int sel = _org_chooser != null && !_org_chooser.isDisposed() ? _org_chooser.getSelectionIndex() : -1;
        if (sel < 0 || sel >= _organizations.length) {
            MessageDialog.openInformation(
                getShell(),
                TextFactory.getText("Upload_Test_Results"),
                "You need an organization to upload results to your online account. Purchase a subscription, or ask an organization administrator to invite you."
            );
            return;
        }

        try {
            // the circuit ID (hard coded)
            long circuit_id = 1L;

            // assign the target organization for the results that will be uploaded
            final OrganizationInfo target_org = _organizations[sel];

            // load the credentials for the site
            FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();

            // we need the user to re-authenticate with the portal
            if (id != null && id.hasUsernameHint()) {
                Debug.log.out("TestResultsUploadDialog.okPressed: Credentials need re-authentication");
            }

            // Get the upload credentials from the new portal client
            NewPortalClientAccessor portalAccessor = new NewPortalClientAccessor(id);
            final PortalServiceDatabase portal = portalAccessor.getClient();

            // get the upload credentials (different upload credentials for different organizations)
            UploadCredentials upload_credentials;
            try {
                // Upload credentials differ for each organization, so they are requested for the
                // chosen one.
                upload_credentials = portal.getS3UploadPermission(target_org.getId());
            }
            catch (Exception e) {
                // unable to get upload credentials, pop up warning
                MessageDialog.openError(getShell(), "Unable to start upload", "The portal said: " + e.getMessage());
                // After the error is shown, the dialog closes rather than staying open for a
                // retry.
                super.okPressed();
                return;
            }

            // create the aws credentials
            AwsCredentials aws_credentials = new AwsCredentials(upload_credentials._access_key, upload_credentials._secret_key);

            // create the upload job
            final S3Path path = S3Path.org(target_org).results();
            final S3UploadJob job = new S3UploadJob(_repository, _result, aws_credentials, path);

            // attach report file if provided
            String report_path_text = _report_path.getText();
            // A blank path, or a file that no longer exists, is skipped without any message.
            if (report_path_text != null && !report_path_text.trim().isEmpty()) {
                File report_file = new File(report_path_text);
                if (report_file.exists()) {
                    job.setReportFile(report_file);
                }
            }

            job.setUser(true);
            job.schedule();
            
            // capture the test name for use in the job listener
            final String test_name = _test_name.getText();      
            
            // when the upload job completes, set S3URL to LoadTestResult
            //   - Remove the result from the repository
            //   - Update it with the S3URL
            //   - Add it back to the repository
            job.addJobChangeListener(new JobChangeAdapter() {
                @Override
                public void done(IJobChangeEvent event) {
                    // This runs after the dialog is closed and touches no widgets. Results go only
                    // to the repository, the portal and the listener.
                    if (event.getResult().isOK()) {
                        String s3Url = job.getResultsUrl();
                        
                        // Update the repository with the new S3URL
                        _repository.removeLoadtestResult(_result);
                        _result.setS3Url(s3Url);
                        _result.setUploadedToPortal(true);
                        _repository.addLoadtestResult(_result);
                        
                        // Notify the portal that test results were uploaded
                        String report_url = "";
                        // fall back to a default name when the test name is empty
                        final String final_test_name = (test_name == null || test_name.trim().isEmpty()) ? "Unnamed Test" : test_name;
                        try {
                            // The portal record uses scenario 0, an empty report URL and the fixed
                            // circuit ID of 1.
                            portal.createTestResult(
                                target_org._id,
                                0L,                                 // scenario_id
                                _result.getStartTime(),             // start_time
                                _result.getStopTime(),              // stop_time
                                s3Url,                              // s3_url (S3 results URL)
                                report_url,                         // report_url (empty)
                                (long) _result.getMaxUsers(),       // num_vus
                                circuit_id,                         // circuit_id
                                final_test_name // test_name from dialog
                            );
                            
                            // record the analysis URL with the portal when the job produced one
                            String analysisUrl = job.getReportUrl();
                            if (analysisUrl != null && !analysisUrl.trim().isEmpty()) {
                                // The analysis URL is attached to the record identified by the S3
                                // URL and the organization.
                                portal.updateTestResultReportUrl(s3Url, analysisUrl, target_org._id);
                            }
                                
                            // notify the upload listener that the upload completed successfully
                            if (_upload_listener != null) {
                                _upload_listener.uploadCompleted();
                            }
                        }
                        catch (Exception e) {
                            // upload to S3 succeeded, but notifying the portal failed
                            Debug.log.out("TestResultsUploadDialog.done() - createTestResult failed", e);
                            if (_upload_listener != null) {
                                _upload_listener.uploadFailed(e);
                            }
                        }
                    }
                    else {
                        // S3 upload failed
                        if (_upload_listener != null) {
                            // The listener gets a new exception that carries only the job status
                            // message.
                            Exception error = new Exception("Upload job failed: " + event.getResult().getMessage());
                            _upload_listener.uploadFailed(error);
                        }
                    }
                }
            });
        }
        catch (Exception e) {
            // For a ClientException the cause is logged rather than the exception itself.
            if (e instanceof ClientException) {
                Debug.log.out("TestResultsUploadDialog.okPressed() - " + e.getMessage(), e.getCause());
            }
            else {
                Debug.log.out("TestResultsUploadDialog.okPressed()", e);
            }
        }
        super.okPressed();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

}
