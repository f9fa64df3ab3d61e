/*
 * Lets the user add or edit one monitoring account in a modal dialog, working on the configuration
 * object it is given. createDialogAreaControl fills the fields from that object. okPressed
 * validates the trimmed input and writes it back into the same instance, so getAccount returns the
 * caller's own object, now updated. The verify button starts a daemon thread: it signs in with the
 * static keys, optionally assumes a role, calls GetCallerIdentity and DescribeInstances in the
 * first checked region, and posts the outcome back to the UI thread through asyncExec. Widget text
 * is read on the UI thread before the thread starts, so the thread itself reads only captured
 * strings.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.controller.engines.MonitoringAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonRegion;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.Filter;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import software.amazon.awssdk.services.sts.model.GetCallerIdentityResponse;

/**
 * Modal dialog for adding or editing a single {@link MonitoringAccountConfiguration}. Includes credential verification via
 * {@code STS:GetCallerIdentity} on one of the selected regions.
 */
public class MonitoringAccountEditDialog extends WpiTitleAreaDialog
{
    /**
     * Changed only by okPressed, and only after every check passes; cancelling or failing
     * validation leaves it untouched.
     */
    private MonitoringAccountConfiguration _account;

    private Text _name_field;
    private Text _access_key_field;
    private Text _secret_key_field;
    private Text _role_arn_field;
    private Text _external_id_field;
    /**
     * Holds one checkbox per AmazonRegion value, in values() order. Each box stores its
     * AmazonRegion as widget data, which verifyCredentials and okPressed read back with a cast.
     */
    private Button[] _region_checkboxes;
    private Button _verify_button;

    public MonitoringAccountEditDialog(Shell parent, MonitoringAccountConfiguration account)
    {
        super(parent);
        _account = account;
    }

    public MonitoringAccountConfiguration getAccount()
    {
        return _account;
    }

    @Override
    protected Control createDialogAreaControl(Composite parent_in)
    {
        Composite body = new Composite(parent_in, SWT.NONE);
        body.setLayout(new GridLayout(2, false));

        // Name
        Label lbl = new Label(body, SWT.NONE);
        lbl.setText(TextFactory.getText("Name"));
        lbl.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        _name_field = new Text(body, SWT.BORDER);
        _name_field.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        // SWT's Text.setText rejects null, so each account getter used here must return a non-null
        // string.
        _name_field.setText(_account.getName());

        // Access Key ID
        lbl = new Label(body, SWT.NONE);
        lbl.setText(TextFactory.getText("CloudAccounts.monitoring.Access_Key_ID"));
        lbl.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        _access_key_field = new Text(body, SWT.BORDER);
        _access_key_field.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        _access_key_field.setText(_account.getAccessKeyId());

        // Secret Access Key
        lbl = new Label(body, SWT.NONE);
        lbl.setText(TextFactory.getText("CloudAccounts.monitoring.Secret_Access_Key"));
        lbl.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        _secret_key_field = new Text(body, SWT.PASSWORD | SWT.BORDER);
        _secret_key_field.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        _secret_key_field.setText(_account.getSecretAccessKey());

        // Separator + cross-account section header
        Label sep = new Label(body, SWT.HORIZONTAL | SWT.SEPARATOR);
        // A horizontal span of 2 lets the separator and the header fill both grid columns, so the
        // following label/field pairs keep their alignment.
        sep.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        Label xh = new Label(body, SWT.WRAP);
        xh.setText(TextFactory.getText("CloudAccounts.monitoring.cross_account_header"));
        xh.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        // Role ARN
        lbl = new Label(body, SWT.NONE);
        lbl.setText(TextFactory.getText("CloudAccounts.monitoring.Role_ARN"));
        lbl.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        _role_arn_field = new Text(body, SWT.BORDER);
        _role_arn_field.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        _role_arn_field.setText(_account.getRoleArn());

        // External ID
        lbl = new Label(body, SWT.NONE);
        lbl.setText(TextFactory.getText("CloudAccounts.monitoring.External_ID"));
        lbl.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        _external_id_field = new Text(body, SWT.BORDER);
        _external_id_field.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        _external_id_field.setText(_account.getExternalId());

        // Regions (multi-checkbox)
        lbl = new Label(body, SWT.NONE);
        lbl.setText(TextFactory.getText("CloudAccounts.monitoring.regions"));
        lbl.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

        Composite regions_grp = new Composite(body, SWT.NONE);
        regions_grp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Arranges the region checkboxes in two columns of equal width inside the second column of
        // the body grid.
        regions_grp.setLayout(new GridLayout(2, true));
        // Holds AWS region identifiers, not display names, so the contains check below compares
        // against getAWSRegionIdentifier.
        List<String> selected = _account.getRegions();
        AmazonRegion[] all = AmazonRegion.values();
        _region_checkboxes = new Button[all.length];
        for (int i = 0; i < all.length; i++)
        {
            AmazonRegion region = all[i];
            Button cb = new Button(regions_grp, SWT.CHECK);
            // The label combines the display name with the identifier, giving "<name>
            // (<identifier>)".
            cb.setText(region.getName() + " (" + region.getAWSRegionIdentifier() + ")");
            cb.setData(region);
            cb.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
            if (selected.contains(region.getAWSRegionIdentifier()))
                cb.setSelection(true);
            _region_checkboxes[i] = cb;
        }

        // Verify button below
        _verify_button = new Button(body, SWT.PUSH);
        _verify_button.setText("Verify Credentials...");
        GridData vd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1);
        // Adds an 8-pixel gap above the button to set it apart from the region grid.
        vd.verticalIndent = 8;
        _verify_button.setLayoutData(vd);
        _verify_button.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                verifyCredentials();
            }
        });

        return body;
    }

    /**
     * Spawns a background thread to call {@code STS:GetCallerIdentity} on the configured credentials and reports the result back on
     * the dialog's title area.
     */
    private void verifyCredentials()
    {
        // Every widget value is read here on the UI thread, because SWT widgets may not be touched
        // from the worker thread.
        final String akid = _access_key_field.getText().trim();
        final String skey = _secret_key_field.getText().trim();
        if (akid.isEmpty() || skey.isEmpty())
        {
            setErrorMessage("Enter Access Key ID and Secret Access Key before verifying.");
            return;
        }

        // Pick a region to test against. Use the first checked region in the list.
        String testRegion = null;
        // Only the first checked box, in AmazonRegion.values() order, is tested, even when several
        // regions are selected.
        for (Button cb : _region_checkboxes)
        {
            if (cb.getSelection())
            {
                AmazonRegion r = (AmazonRegion) cb.getData();
                testRegion = r.getAWSRegionIdentifier();
                break;
            }
        }
        if (testRegion == null)
        {
            setErrorMessage("Select at least one region before verifying.");
            return;
        }

        setErrorMessage(null);
        setMessage("Verifying credentials...");
        // Disabling the button blocks a second, overlapping verification until the asyncExec
        // callback turns it back on.
        _verify_button.setEnabled(false);

        final String region = testRegion;
        final String roleArn = _role_arn_field.getText().trim();
        final String extId = _external_id_field.getText().trim();
        // The display is captured now so the worker can post its result back to the UI thread.
        final Display display = _verify_button.getDisplay();

        Thread t = new Thread(() -> {
            String resultMsg;
            boolean ok = false;
            StsClient stsBootstrap = null;
            StsAssumeRoleCredentialsProvider assumeProvider = null;
            try
            {
                AwsCredentialsProvider baseProvider = StaticCredentialsProvider
                    .create(AwsBasicCredentials.create(akid, skey));

                AwsCredentialsProvider finalProvider = baseProvider;
                // With a role ARN, a bootstrap STS client signed with the static keys serves the
                // assume-role provider. The timestamp suffix gives each attempt its own session
                // name, for example "WPI-CloudWatch-Verify-" followed by the current milliseconds.
                if (!roleArn.isEmpty())
                {
                    AssumeRoleRequest.Builder roleReq = AssumeRoleRequest.builder()
                        .roleArn(roleArn).roleSessionName("WPI-CloudWatch-Verify-" + System.currentTimeMillis());
                    // The external ID is sent only when one was entered.
                    if (!extId.isEmpty())
                        roleReq.externalId(extId);
                    stsBootstrap = StsClient.builder()
                        .region(Region.of(region))
                        .credentialsProvider(baseProvider)
                        .build();
                    assumeProvider = StsAssumeRoleCredentialsProvider.builder()
                        .stsClient(stsBootstrap)
                        .refreshRequest(roleReq.build())
                        .build();
                    finalProvider = assumeProvider;
                }

                // This client signs with the assumed-role credentials when a role ARN was given,
                // and with the static keys otherwise. An AssumeRole failure therefore shows up as
                // an exception from getCallerIdentity and is handled by the outer catch.
                StsClient sts = StsClient.builder()
                    .region(Region.of(region))
                    .credentialsProvider(finalProvider)
                    .build();
                String account;
                String arn;
                try
                {
                    GetCallerIdentityResponse id = sts.getCallerIdentity();
                    account = id.account();
                    arn = id.arn();
                }
                finally
                {
                    // Closing in finally releases the client even when the identity call throws.
                    sts.close();
                }
                resultMsg = "Verified. AWS account " + account + " (" + arn + "). ";

                // Quick EC2 sanity: count running instances. Confirms ec2:DescribeInstances works.
                int running = 0;
                Ec2Client ec2 = Ec2Client.builder()
                    .region(Region.of(region))
                    .credentialsProvider(finalProvider)
                    .build();
                try
                {
                    DescribeInstancesResponse r = ec2.describeInstances(DescribeInstancesRequest.builder()
                        .filters(Filter.builder().name("instance-state-name").values("running").build())
                        .build());
                    // DescribeInstances groups instances into reservations, so the count adds up
                    // every reservation. For example, reservations holding 3 and 1 running
                    // instances give 4.
                    for (Reservation res : r.reservations())
                        running += res.instances().size();
                }
                finally
                {
                    ec2.close();
                }
                resultMsg += running + " running EC2 instance(s) in " + region + ".";
                // ok becomes true only after both the identity call and the EC2 call succeed; any
                // exception before this point leaves it false.
                ok = true;
            }
            catch (Exception e)
            {
                String emsg = e.getMessage();
                // Long messages are cut to their first 200 characters plus "..."; a null message
                // yields "Verification failed: null".
                if (emsg != null && emsg.length() > 200)
                    emsg = emsg.substring(0, 200) + "...";
                resultMsg = "Verification failed: " + emsg;
            }
            finally
            {
                // Each close sits in its own try, so a failure closing the provider still lets the
                // bootstrap client be closed.
                if (assumeProvider != null)
                    try { assumeProvider.close(); } catch (Exception ex) { /* best-effort */ }
                if (stsBootstrap != null)
                    try { stsBootstrap.close(); } catch (Exception ex) { /* best-effort */ }
            }
            final String msg = resultMsg;
            final boolean success = ok;
            // If the display is already gone, nothing is posted. Inside the callback the button is
            // checked as well, because the dialog may have closed while the worker was running.
            if (!display.isDisposed())
                display.asyncExec(() -> {
                    if (_verify_button.isDisposed())
                        return;
                    _verify_button.setEnabled(true);
                    // Success replaces the "Verifying credentials..." text with the account
                    // summary; failure shows the message as an error instead.
                    if (success)
                    {
                        setErrorMessage(null);
                        setMessage(msg);
                    }
                    else
                    {
                        setErrorMessage(msg);
                    }
                });
        });
        // A daemon thread does not keep the JVM running if a network call is still hanging at
        // shutdown.
        t.setDaemon(true);
        t.setName("MonitoringAccount-Verify");
        t.start();
    }

    @Override
    protected void okPressed()
    {
        // Checks run in order: name, access key, secret key, role ARN, then regions. The first
        // failure shows an error and returns, so the dialog stays open and the account is not
        // changed.
        String name = _name_field.getText().trim();
        String akid = _access_key_field.getText().trim();
        String skey = _secret_key_field.getText().trim();
        String roleArn = _role_arn_field.getText().trim();
        String extId = _external_id_field.getText().trim();

        if (name.isEmpty())
        {
            setErrorMessage("Account name is required.");
            return;
        }
        if (akid.isEmpty())
        {
            setErrorMessage("Access Key ID is required.");
            return;
        }
        if (skey.isEmpty())
        {
            setErrorMessage("Secret Access Key is required.");
            return;
        }
        // Validate Role ARN format if non-empty; only the structure is checked here.
        if (!roleArn.isEmpty() && !roleArn.matches("arn:aws[\\w-]*:iam::\\d{12}:role/.+"))
        {
            // The pattern accepts, for example, "arn:aws:iam::123456789012:role/Reader" as well as
            // partition forms such as "arn:aws-cn:…". It rejects an account ID that is not exactly
            // 12 digits, and any empty role name.
            setErrorMessage("Role ARN must be in the format: arn:aws:iam::<account-id>:role/<role-name>");
            return;
        }

        // The region list is rebuilt in checkbox order and replaces the account's previous regions
        // entirely.
        List<String> selected = new ArrayList<>();
        for (Button cb : _region_checkboxes)
        {
            if (cb.getSelection())
            {
                AmazonRegion r = (AmazonRegion) cb.getData();
                selected.add(r.getAWSRegionIdentifier());
            }
        }
        if (selected.isEmpty())
        {
            setErrorMessage("At least one region must be selected.");
            return;
        }

        // An empty role ARN or external ID is stored as an empty string, which verifyCredentials
        // treats as no role to assume. super.okPressed then closes the dialog with the OK return
        // code.
        _account.setName(name);
        _account.setAccessKeyId(akid);
        _account.setSecretAccessKey(skey);
        _account.setRoleArn(roleArn);
        _account.setExternalId(extId);
        _account.setRegions(selected);
        super.okPressed();
    }
}
