/*
 * Edits one AWS account configuration: its name, access and secret keys, region, VPC, subnet, SSH
 * key pair, whether to create a load-engine security group, and the account's custom AMI launch
 * recipes. Building the dialog area fills the widgets from the account and, when stored
 * credentials exist, starts asynchronous key and VPC queries. The Ec2Controller handler callbacks
 * then push widget changes through AsyncUpdater. Edits stay in dialog fields until saveChanges
 * copies them into the account. saveChanges runs either straight from OK or after an asynchronous
 * security-group creation succeeds. Status text is held in _current_status and shown in a link
 * that can open failure details.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.controller.engines.CloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonConfiguration;
import com.webperfcenter.trainer.controller.engines.amazon.AmazonRegion;
import com.webperfcenter.trainer.controller.engines.amazon.Ec2Controller;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.cloud.abstraction.Ec2Operations;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.async.AsyncUpdateTarget;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

/**
 * An interactive dialog to edit information about a specific AWS Account
 * 
 */
public class AmazonAccountEditDialog extends WpiTitleAreaDialog implements SelectionListener,
        Ec2Controller.DescribeKeysHandler, Ec2Controller.DescribeSecurityGroupsHandler,
        Ec2Controller.DescribeVpcsHandler, Ec2Controller.DescribeSubnetsHandler,
        Ec2Controller.InitializeSecurityGroupHandler, Ec2Controller.DescribeImageHandler, ModifyListener, FocusListener {

    /**
     * Keeps a reference to the account and loads its custom AMI recipes into _images. No widgets
     * exist yet, so no listener or handler may run before createDialogAreaControl has built them.
     */
    public AmazonAccountEditDialog(Shell s, AmazonConfiguration account) {
        super(s);
        _account = account;
        _images = CloudMachineLaunchRecipe.getCustomAMICloudLaunchRecipes(_account);
    }

    /**
     * Returns the same configuration object given to the constructor. Edits reach it only through
     * saveChanges, so after Cancel it still holds its original values.
     */
    public AmazonConfiguration getAccount() {
        return _account;
    }

    /**
     * Lays out a three-column grid where each labelled row puts the label in column one and the
     * input across columns two and three. It seeds every input from the account, fills the AMI
     * list, and, if both stored keys are non-empty, queries key pairs and VPCs. Security groups
     * are not queried here, so _security_group_found stays false until Verify, a key field losing
     * focus, or a region change runs that query.
     */
    @Override
    protected Control createDialogAreaControl(Composite parent) {
        IWorkbenchHelpSystem helpSystem = PlatformUI.getWorkbench().getHelpSystem();

        Composite body = new Composite(parent, SWT.NONE);
        // Three columns with unequal widths: labels in the first, inputs spanning the other two.
        body.setLayout(new GridLayout(3, false));

        // name for the account
        Label label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("Name"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        ContextHelpContainer name_container = new ContextHelpContainer(body,
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_name");
        name_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        _name_field = new Text(name_container, SWT.BORDER);
        // The name field has no listeners; only the two key fields trigger re-verification.
        _name_field.setText(_account.getName());

        // Access Key ID
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.Access_Key_ID"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        ContextHelpContainer access_key_container = new ContextHelpContainer(body,
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_access_key_id");
        access_key_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        _access_key_field = new Text(access_key_container, SWT.BORDER);
        _access_key_field.setText(_account.getAccessKeyId());
        // Each keystroke disables OK and prompts for verification. Leaving the field re-queries
        // AWS when both keys are filled in.
        _access_key_field.addModifyListener(this);
        _access_key_field.addFocusListener(this);

        // Secret Access Key
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.Secret_Access_Key"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        ContextHelpContainer secret_key_container = new ContextHelpContainer(body,
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_secret_access_key");
        secret_key_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        _secret_key_field = new Text(secret_key_container, SWT.BORDER);
        _secret_key_field.setText(_account.getSecretKey());
        _secret_key_field.addModifyListener(this);
        _secret_key_field.addFocusListener(this);

        // region
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.region"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        ContextHelpContainer region_container = new ContextHelpContainer(body,
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_region", false);
        region_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        // Items are added in AMAZON_REGIONS order, so combo index i stands for AMAZON_REGIONS[i].
        // okPressed and createTemporaryAccount index that array by this selection, so they rely on
        // one entry being selected.
        _region_chooser = new Combo(region_container, SWT.DROP_DOWN | SWT.READ_ONLY);
        _region_chooser.addSelectionListener(this);

        // Example: if the account's region is the third value of AMAZON_REGIONS, the loop reaches
        // index 2 and selects item 2.
        int index = 0;
        for (AmazonRegion region : AMAZON_REGIONS) {
            _region_chooser.add(region.getName());

            if (region.equals(_account.getRegion())) {
                _region_chooser.select(index);
            }
            index++;
        }

        // VPC
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.vpc"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        _vpc_chooser = new Combo(body, SWT.DROP_DOWN | SWT.READ_ONLY);
        _vpc_chooser.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        // Starts disabled with only the default entry. describeVpcsSucceeded replaces the entries
        // and enables it.
        _vpc_chooser.setEnabled(false);
        _vpc_chooser.add(TextFactory.getText("CloudAccounts.amazon.vpc.default"));
        _vpc_chooser.select(0);
        // The stored id is kept even though the combo shows the default entry.
        // describeVpcsSucceeded uses it to reselect the saved VPC, and if the VPC query never
        // succeeds, saveChanges writes this id back unchanged.
        _selected_vpc_id = _account.getVpcId();
        _vpc_chooser.addSelectionListener(this);

        // Subnet
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.subnet"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        _subnet_chooser = new Combo(body, SWT.DROP_DOWN | SWT.READ_ONLY);
        _subnet_chooser.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
        _subnet_chooser.setEnabled(false);
        _subnet_chooser.add(TextFactory.getText("CloudAccounts.amazon.subnet.default"));
        _subnet_chooser.select(0);
        // Same pattern as the VPC chooser: the stored subnet id is kept for reselection once
        // describeSubnetsSucceeded arrives.
        _selected_subnet_id = _account.getSubnetId();
        _subnet_chooser.addSelectionListener(this);

        // Subnet warning label (hidden by default)
        _subnet_warning_label = new Label(body, SWT.NONE);
        // Spans all three columns. It is made visible only when the chosen subnet does not map a
        // public IP on launch.
        _subnet_warning_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
        _subnet_warning_label.setVisible(false);

        // Security Key
        label = new Label(body, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.security_key"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));

        ContextHelpContainer security_key_container = new ContextHelpContainer(body,
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_security_key", false);
        security_key_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        _security_key_chooser = new Combo(security_key_container, SWT.DROP_DOWN | SWT.READ_ONLY);
        // Disabled until describeKeysSucceeded supplies the region's key pairs.
        _security_key_chooser.setEnabled(false);
        _security_key_chooser.addSelectionListener(this);

        // Initialize SSH key from account (will be properly populated by describeKeys())
        _selected_key = _account.getSecurityKey();
        // A null key shows the localized not-available text as the only item. okPressed rejects
        // both null and that text.
        if (_selected_key == null) {
            _security_key_chooser.add(TextFactory.getText("CloudAccounts.amazon.security_key.not_available"));
        } else {
            _security_key_chooser.add(_selected_key);
        }
        _security_key_chooser.select(0);

        // create a security group?
        ContextHelpContainer security_group_container = new ContextHelpContainer(body,
                "com.dalvinia.analyzer.help.create_cloud_engine_ec2_security_group");
        security_group_container.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 3, 1));

        _create_security_group = new Button(security_group_container, SWT.CHECK);
        _create_security_group.setText(TextFactory.getText("CloudAccounts.amazon.create_security_group_label"));
        // Checked by default, so OK tries to create the group unless a security-group query has
        // found one named WPLoadEngine.
        _create_security_group.setSelection(true);
        _create_security_group.addSelectionListener(this);

        // AMI IDs...
        ContextHelpContainer ami_label_container = new ContextHelpContainer(body,
                "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id_prompt");
        ami_label_container.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

        label = new Label(ami_label_container, SWT.NONE);
        label.setText(TextFactory.getText("CloudAccounts.amazon.image_id_label"));

        // set hint to force controls to expand properly
        new Spacer(body, 100, 1);
        new Spacer(body, 1, 1);

        // SINGLE selection, and entries are added in _images order. The list index therefore
        // equals the _images index, and Edit and Remove depend on that.
        _image_listbox = new org.eclipse.swt.widgets.List(body, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        _image_listbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 3));
        _image_listbox.addSelectionListener(this);
        helpSystem.setHelp(_image_listbox, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

        _add_id_button = new Button(body, SWT.PUSH);
        _add_id_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        _add_id_button.setText(TextFactory.getText("Add..."));
        _add_id_button.addSelectionListener(this);
        helpSystem.setHelp(_add_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

        _edit_id_button = new Button(body, SWT.PUSH);
        _edit_id_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        _edit_id_button.setText(TextFactory.getText("Edit..."));
        _edit_id_button.addSelectionListener(this);
        _edit_id_button.setEnabled(false);
        helpSystem.setHelp(_edit_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

        _remove_id_button = new Button(body, SWT.PUSH);
        _remove_id_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        _remove_id_button.setText(TextFactory.getText("Remove"));
        _remove_id_button.addSelectionListener(this);
        _remove_id_button.setEnabled(false);
        helpSystem.setHelp(_remove_id_button, "com.dalvinia.analyzer.help.cloud_account_ec2_accont_custom_ami_id");

        // status stuff over on the bottom.
        _verify_button = new Button(body, SWT.PUSH);
        _verify_button.setText(TextFactory.getText("Verify..."));
        _verify_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
        _verify_button.addSelectionListener(this);

        _status_label = new Link(body, SWT.NONE);
        _status_label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        _status_label.addSelectionListener(this);

        // A null selection leaves the list unselected, so Edit and Remove start disabled.
        populateImageIdList(null);

        // Only try to query if credentials are available
        if (_account.getAccessKeyId().length() > 0 && _account.getSecretKey().length() > 0) {
            Ec2Controller controller = new Ec2Controller(_account);
            // The combined future is discarded. The results arrive only through the describeKeys
            // and describeVpcs handler callbacks.
            CompletableFuture.allOf(controller.describeKeys(this), controller.describeVpcs(this));
        }

        return body;
    }

    /**
     * Rebuilds the list from _images and disables Edit and Remove. It then re-enables them through
     * updateButtonStates only if the given recipe is found by indexOf and selected again. A recipe
     * not in _images gives -1 and leaves nothing selected.
     */
    private void populateImageIdList(CloudMachineLaunchRecipe selected_image) {
        _image_listbox.removeAll();
        for (CloudMachineLaunchRecipe image : _images) {
            _image_listbox.add(image.toString());
        }

        _edit_id_button.setEnabled(false);
        _remove_id_button.setEnabled(false);

        if (selected_image != null) {
            int index = _images.indexOf(selected_image);
            if (index >= 0) {
                _image_listbox.setSelection(index);
            }
        }

        updateButtonStates();
    }

    private void updateButtonStates() {
        // With SINGLE selection the count is 0 or 1, so both buttons toggle together.
        int num_selected = _image_listbox.getSelectionCount();
        _edit_id_button.setEnabled(num_selected > 0);
        _remove_id_button.setEnabled(num_selected > 0);
    }

    @Override
    protected void okPressed() {
        // save the current changes
        _account_name = _name_field.getText();
        _account_access_id = _access_key_field.getText();
        _account_secret_key = _secret_key_field.getText();
        _account_region = AMAZON_REGIONS[_region_chooser.getSelectionIndex()];

        // Validate that SSH key pair is selected
        if (_selected_key == null || _selected_key.trim().isEmpty()
                || _selected_key.equals(TextFactory.getText("CloudAccounts.amazon.security_key.not_available"))) {
            MessageDialog
                    .openError(
                            getShell(),
                            TextFactory.getText("Error"),
                            "Cannot save AWS account without an SSH key pair.\n\n" + "Please ensure:\n"
                                    + "1. You have created a key pair in AWS EC2 Console\n"
                                    + "2. The key pair is available in the selected region\n"
                                    + "3. You have selected the key pair from the dropdown\n\n"
                                    + "Without an SSH key, Load Engines cannot be accessed after launch.");
            return;
        }

        // The group is created only when the box is checked and the last security-group query
        // found no WPLoadEngine group. The dialog stays open with OK disabled: success saves and
        // closes, failure re-enables OK.
        if (_create_security_group.getSelection() && _security_group_found == false) {
            // disable the OK button
            AsyncUpdater.getInstance().updateEnabledState(getButton(OK), false);
            updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.creating_security_group")));
            // Uses the typed credentials and region, because _account has not been updated yet.
            Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
            controller.createLoadEngineSecurityGroup(this);
        } else {
            // just close the dialog
            saveChanges();
            super.okPressed();
        }
    }

    /**
     * Copies the pending values into the account; a null VPC or subnet id stands for the default
     * entry. It then persists edited or added recipes and deletes removed ones. On IOException it
     * logs and shows an error dialog, but the account fields are already set and closing goes
     * ahead.
     */
    private void saveChanges() {
        // pickup changes
        _account.setName(_account_name);
        _account.setAccessKeyId(_account_access_id);
        _account.setSecretKey(_account_secret_key);
        _account.setRegion(_account_region);
        _account.setSecurityKey(_selected_key);
        _account.setVpcId(_selected_vpc_id);
        _account.setSubnetId(_selected_subnet_id);

        try {
            // Saving runs before deleting. A recipe that was edited and then removed appears in
            // both lists and ends up deleted.
            CloudMachineLaunchRecipe.saveCustomCloudLaunchRecipes(_images_changed);
            CloudMachineLaunchRecipe.deleteCustomCloudLaunchRecipes(_images_removed);
        } catch (IOException e) {
            // @formatter:off
            Debug.log.out("AmazonAccountEditDialog.saveChanges() - ");
            DetailedError err = new DetailedError("",
                    TextFactory.getText("Error"),
                   TextFactory.getText("CloudAccountPage.save_error.short_desc"),  // short error message
                   TextFactory.getText("CloudAccountPage.save_error.long_desc"),  // longer error message
                   new String[] {TextFactory.getText("CloudAccountPage.save_error.solution1"),
                                 TextFactory.getText("CloudAccountPage.save_error.solution2")});

            DetailedErrorDialog dlg =
                new DetailedErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                        err);

            AsyncUpdater.getInstance().openDialog(dlg);
            // @formatter:on
        }
    }

    /**
     * Builds a new configuration from the unsaved key fields and the selected region. Queries can
     * then test what is typed without touching _account. It needs a region selection to index
     * AMAZON_REGIONS.
     */
    private AmazonConfiguration createTemporaryAccount() {
        return new AmazonConfiguration(_access_key_field.getText(), _secret_key_field.getText(),
                AMAZON_REGIONS[_region_chooser.getSelectionIndex()]);
    }

    /**
     * Checks the custom AMIs one at a time through a chain of callbacks. Each run finds the last
     * verified id and describes the next image. describeImageSuccessful schedules a new verifier
     * with that id, while a failure ends the chain. Example with A, B, C: null gives index -1, so
     * A is described; A gives 0, so B; B gives 1, so C; C gives 2, which equals size-1, so the
     * success message shows.
     */
    class ImageIdVerifier implements AsyncUpdateTarget {

        ImageIdVerifier(String last_image_id) {
            _last_image_id = last_image_id;
        }

        @Override
        public void execute() {
            // With no custom AMIs nothing is checked, and the credentials message from
            // querySecurityGroupsSucceeded stays shown.
            if (_images.size() == 0) {
                return;
            }

            // find the last verified image id
            int last_index = -1;
            // There is no break, so if two recipes share an id the later one wins. A null last id
            // matches no entry, leaving -1, so the chain starts at index 0.
            for (int i = 0; i < _images.size(); i++) {
                if (_images.get(i).getId().equals(_last_image_id)) {
                    last_index = i;
                }
            }

            if (last_index == _images.size() - 1) {
                imageVerificationSuccessful();
            } else {
                Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
                controller.describeImage(_images.get(last_index + 1), AmazonAccountEditDialog.this);
            }
        }

        private String _last_image_id;
    };

    /**
     * Reached only after the final image in _images has been described successfully.
     */
    private void imageVerificationSuccessful() {
        updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.image_ids_verified")));
    }

    /**
     * Any change to either key field disables OK until a later success callback (security groups
     * or an image) enables it again.
     */
    @Override
    public void modifyText(ModifyEvent e) {
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), false);
        updateStatus(new Status(TextFactory.getText("CloudAccounts.prompt_verify")));
    }

    @Override
    public void focusGained(FocusEvent e) {
        // No work is needed when a field gains focus; only focusLost matters.
        return;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Fires whenever either key field loses focus with both filled in, even if its text did
        // not change. It queries security groups, keys and VPCs with the typed values.
        if ((e.getSource() == _access_key_field || e.getSource() == _secret_key_field)
                && _access_key_field.getText().length() > 0 && _secret_key_field.getText().length() > 0) {
            Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
            CompletableFuture.allOf(controller.describeSecurityGroups(this), controller.describeKeys(this),
                    controller.describeVpcs(this));
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // Default selection (such as Enter in a list) is ignored; every action is handled in
        // widgetSelected.
        return;
    }

    /**
     * Dispatches on the event source. Each widget that registered this dialog as its selection
     * listener has a branch here.
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == _verify_button) {
            // Verify disables itself. It is re-enabled by the security-group callbacks, the image
            // callbacks, or the exceptional path below.
            updateStatus(new Status(TextFactory.getText("verifing...")));
            _verify_button.setEnabled(false);
            Ec2Controller controller = new Ec2Controller(createTemporaryAccount());

            // Run verification operations with timeout (90 seconds total)
            _verification_future = CompletableFuture.allOf(controller.describeKeys(this),
                    controller.describeSecurityGroups(this), controller.describeVpcs(this));

            // Add timeout handling (90 seconds)
            _verification_future.orTimeout(90, java.util.concurrent.TimeUnit.SECONDS).exceptionally(throwable -> {
                AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
                updateStatus(new Status("Verification timed out. Please check credentials and network.",
                        new RuntimeException("Operation timed out after 90 seconds", throwable)));
                return null;
            });

        } else if (e.getSource() == _add_id_button) {
            // The new recipe is tied to the account's internal id. It joins _images and
            // _images_changed only if the user confirms, and nothing is written to disk until
            // saveChanges.
            AmiDescriptorEditDialog dialog =
                    new AmiDescriptorEditDialog(getShell(), new AmazonAMICloudMachineLaunchRecipe(_account.getInternalId()));

            if (dialog.open() == Window.OK) {
                AmazonAMICloudMachineLaunchRecipe image = dialog.getImage();
                _images.add(image);
                _images_changed.add(image);

                populateImageIdList(image);
            }
        } else if (e.getSource() == _edit_id_button) {
            // This branch is reached only while a list item is selected, since the button is
            // enabled only then. The edit dialog receives the same recipe object held in _images,
            // and on OK it is queued for saving.
            AmazonAMICloudMachineLaunchRecipe image = _images.get(_image_listbox.getSelectionIndex());

            AmiDescriptorEditDialog dialog = new AmiDescriptorEditDialog(getShell(), image);
            if (dialog.open() == Window.OK) {
                _images_changed.add(image);
                populateImageIdList(image);
            }
        } else if (e.getSource() == _remove_id_button) {
            // The recipe is dropped from _images and queued for deletion. The list entry is
            // removed by position, then the whole list is rebuilt with no selection, which
            // disables Edit and Remove.
            AmazonAMICloudMachineLaunchRecipe image = _images.get(_image_listbox.getSelectionIndex());
            _images.remove(image);
            _images_removed.add(image);

            _image_listbox.remove(_image_listbox.getSelectionIndex());

            populateImageIdList(null);
        } else if (e.getSource() == _image_listbox) {
            updateButtonStates();
        } else if (e.getSource() == _create_security_group) {
            // Toggling the box clears the found flag. The next OK with the box checked then tries
            // to create the group even if an earlier query had found it.
            _security_group_found = false;
        } else if (e.getSource() == _security_key_chooser) {
            int index = _security_key_chooser.getSelectionIndex();
            // Selecting the placeholder item makes _selected_key equal that text, which okPressed
            // then rejects.
            if (index == -1) {
                _selected_key = null;
            } else {
                _selected_key = _security_key_chooser.getItem(index);
            }
        } else if (e.getSource() == _region_chooser) {
            // A region change disables the key chooser until the new region's keys arrive. It
            // resets the VPC and subnet state and hides the warning, then re-runs the key,
            // security-group and VPC queries for the new region.
            _security_key_chooser.setEnabled(false);

            // Clear VPC/Subnet state when region changes
            _selected_vpc_id = null;
            _selected_subnet_id = null;
            _vpcs = null;
            _subnets = null;

            // Reset VPC/Subnet selections
            AsyncUpdater.getInstance().updateCombo(_vpc_chooser,
                    new String[] {TextFactory.getText("CloudAccounts.amazon.vpc.default")}, 0);
            AsyncUpdater.getInstance().updateEnabledState(_vpc_chooser, false);
            AsyncUpdater.getInstance().updateCombo(_subnet_chooser,
                    new String[] {TextFactory.getText("CloudAccounts.amazon.subnet.default")}, 0);
            AsyncUpdater.getInstance().updateEnabledState(_subnet_chooser, false);
            _subnet_warning_label.setVisible(false);

            Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
            CompletableFuture.allOf(controller.describeKeys(this), controller.describeSecurityGroups(this),
                    controller.describeVpcs(this));
        } else if (e.getSource() == _vpc_chooser) {
            int vpcIndex = _vpc_chooser.getSelectionIndex();
            // Index 0 is the default entry and -1 means no selection. An index past _vpcs.size()
            // means the list has not loaded. Example: entries [Default, vpc-a, vpc-b] with index 2
            // map to _vpcs.get(1).
            if (vpcIndex <= 0 || _vpcs == null || vpcIndex > _vpcs.size()) {
                // Default VPC or no VPC selected
                _selected_vpc_id = null;
                _selected_subnet_id = null;
                _subnets = null;

                AsyncUpdater.getInstance().updateCombo(_subnet_chooser,
                        new String[] {TextFactory.getText("CloudAccounts.amazon.subnet.default")}, 0);
                AsyncUpdater.getInstance().updateEnabledState(_subnet_chooser, false);
                _subnet_warning_label.setVisible(false);
            } else {
                // Custom VPC selected - load subnets
                Ec2Operations.VpcInfo selectedVpc = _vpcs.get(vpcIndex - 1); // Subtract 1 for "Default VPC" entry
                _selected_vpc_id = selectedVpc.getVpcId();
                // A new VPC invalidates the earlier subnet choice. The chooser shows a loading
                // entry until describeSubnetsSucceeded or describeSubnetsFailed replaces it.
                _selected_subnet_id = null; // Reset subnet selection

                // Show loading state
                AsyncUpdater.getInstance().updateCombo(_subnet_chooser,
                        new String[] {TextFactory.getText("CloudAccounts.amazon.subnet.loading")}, 0);
                AsyncUpdater.getInstance().updateEnabledState(_subnet_chooser, false);
                _subnet_warning_label.setVisible(false);

                Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
                controller.describeSubnets(_selected_vpc_id, this);
            }
        } else if (e.getSource() == _subnet_chooser) {
            int subnetIndex = _subnet_chooser.getSelectionIndex();
            // Same offset rule as the VPC chooser. Example: entries [Default, s1, s2] with index 1
            // map to _subnets.get(0).
            if (subnetIndex <= 0 || _subnets == null || subnetIndex > _subnets.size()) {
                // Default subnet or no subnet selected
                _selected_subnet_id = null;
                _subnet_warning_label.setVisible(false);
            } else {
                // Custom subnet selected
                Ec2Operations.SubnetInfo selectedSubnet = _subnets.get(subnetIndex - 1); // Subtract 1 for "Default Subnet" entry
                _selected_subnet_id = selectedSubnet.getSubnetId();

                // Check if warning is needed (subnet doesn't auto-assign public IP)
                if (!selectedSubnet.isMapPublicIpOnLaunch()) {
                    _subnet_warning_label.setText(TextFactory.getText("CloudAccounts.amazon.subnet.no_public_ip_warning"));
                    _subnet_warning_label.setVisible(true);
                    // Force layout refresh for the warning label
                    _subnet_warning_label.getParent().layout(true, true);
                } else {
                    _subnet_warning_label.setVisible(false);
                }
            }
        } else if (e.getSource() == _status_label) {
            // An SWT Link reports selection when its anchor is clicked. The anchor appears only
            // for statuses that carry a failure.
            _current_status.openDetailsDialog();
        }
    }

    // Ec2Controller handler methods
    @Override
    public void querySecurityGroupsSucceeded(List<Ec2Operations.SecurityGroupInfo> groups) {
        updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.credentials_verified")));
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), true);
        AsyncUpdater.getInstance().schedule(new ImageIdVerifier(null));

        _security_group_found = false;
        for (Ec2Operations.SecurityGroupInfo group : groups) {
            if (group.getGroupName().equals("WPLoadEngine")) {
                _security_group_found = true;
                break;
            }
        }
    }

    @Override
    public void querySecurityGroupsFailed(Exception ex) {
        // Only Verify is re-enabled here. OK stays in whatever state the last update left it.
        Debug.log.out("CloudEngineEditDialog.queryGroupsFailed()", ex);
        updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.credentials_rejected"), ex));
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
    }

    @Override
    public void describeImageSuccessful(AmazonAMICloudMachineLaunchRecipe image_descriptor, Ec2Operations.AmiInfo image) {
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), true);
        String image_id = image.getImageId();
        updateStatus(new Status(image_id + " " + TextFactory.getText("verified")));
        AsyncUpdater.getInstance().schedule(new ImageIdVerifier(image_id));
    }

    @Override
    public void describeImageFailed(AmazonAMICloudMachineLaunchRecipe image_descriptor, Exception ex) {
        updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.image_id_rejected") + " " + image_descriptor, ex));
        AsyncUpdater.getInstance().updateEnabledState(_verify_button, true);
    }

    @Override
    public void securityGroupInitializationSuccessfull(String group_name, String group_id) {
        Debug.log.out("AmazonAccountEditDialog.createSecurityGroupSucceeded() - " + group_name);
        _security_group_found = true;

        // lets close the dialog.
        saveChanges();
        AsyncUpdater.getInstance().closeDialog(this);
    }

    @Override
    public void securityGroupInitializationFailed(Exception ex) {
        // Nothing is saved and the dialog stays open. Re-enabling OK lets the user retry or
        // uncheck the box.
        Debug.log.out("AmazonAccountEditDialog.createSecurityGroupFailed()", ex);
        AsyncUpdater.getInstance().updateEnabledState(getButton(OK), true);
        updateStatus(new Status(TextFactory.getText("CloudAccounts.amazon.security_group_creation_failed"), ex));
    }

    @Override
    public void describeKeysSucceeded(List<Ec2Operations.KeyPairInfo> keys) {
        String[] key_names = new String[keys.size()];
        for (int i = 0; i < key_names.length; i++) {
            key_names[i] = keys.get(i).getKeyName();
        }

        int selection = 0;
        if (_selected_key != null) {
            int index = ArrayUtils.findInStringArray(key_names, _selected_key);
            if (index >= 0) {
                // found the key, lets select it
                selection = index;
            } else if (key_names.length > 0) {
                // otherwise just select the first one
                _selected_key = key_names[selection];
            }
        } else if (key_names.length > 0) {
            // just select the first entry
            _selected_key = key_names[0];
        }

        AsyncUpdater.getInstance().updateCombo(_security_key_chooser, key_names, selection);
        AsyncUpdater.getInstance().updateEnabledState(_security_key_chooser, true);
    }

    @Override
    public void describeKeysFailed(Exception ex) {
        // Only logged. The chooser keeps whatever entries and enabled state it had.
        Debug.log.out("AmazonAccountEditDialog.queryKeysFailed()", ex);
    }

    // DescribeVpcsHandler methods
    @Override
    public void describeVpcsSucceeded(List<Ec2Operations.VpcInfo> vpcs) {
        // _vpcs index i matches combo entry i+1, because entry 0 is the default. Example: a saved
        // id equal to the second VPC gives selection 2. An id not found leaves selection 0 while
        // _selected_vpc_id keeps its value.
        _vpcs = vpcs;

        String[] entries = new String[vpcs.size() + 1];
        entries[0] = TextFactory.getText("CloudAccounts.amazon.vpc.default");

        int selection = 0; // default to "Default VPC"
        for (int i = 0; i < vpcs.size(); i++) {
            entries[i + 1] = vpcs.get(i).getDisplayName();

            // Select previously saved VPC if found
            if (_selected_vpc_id != null && vpcs.get(i).getVpcId().equals(_selected_vpc_id)) {
                selection = i + 1; // Add 1 for "Default VPC" entry
            }
        }

        AsyncUpdater.getInstance().updateCombo(_vpc_chooser, entries, selection);
        AsyncUpdater.getInstance().updateEnabledState(_vpc_chooser, true);

        // If a VPC was pre-selected, load its subnets
        final int savedSelection = selection;
        // When the saved VPC was found, its subnets are loaded by a scheduled task. The task
        // builds a controller from the current field values and queries _selected_vpc_id.
        if (savedSelection > 0) {
            AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget() {
                @Override
                public void execute() {
                    Ec2Controller controller = new Ec2Controller(createTemporaryAccount());
                    controller.describeSubnets(_selected_vpc_id, AmazonAccountEditDialog.this);
                }
            });
        }
    }

    @Override
    public void describeVpcsFailed(Exception ex) {
        // _vpcs and _selected_vpc_id are left as they were, so saving keeps the previously
        // selected id.
        Debug.log.out("AmazonAccountEditDialog.describeVpcsFailed()", ex);
        // Show error in VPC chooser
        AsyncUpdater.getInstance().updateCombo(_vpc_chooser,
                new String[] {TextFactory.getText("CloudAccounts.amazon.vpc.not_available")}, 0);
        AsyncUpdater.getInstance().updateEnabledState(_vpc_chooser, false);
    }

    // DescribeSubnetsHandler methods
    @Override
    public void describeSubnetsSucceeded(List<Ec2Operations.SubnetInfo> subnets) {
        // Same layout as the VPC list: _subnets index i matches entry i+1. A saved subnet id found
        // at position 0 gives selection 1.
        _subnets = subnets;

        String[] entries = new String[subnets.size() + 1];
        entries[0] = TextFactory.getText("CloudAccounts.amazon.subnet.default");

        int selection = 0; // default to "Default Subnet"
        for (int i = 0; i < subnets.size(); i++) {
            entries[i + 1] = subnets.get(i).getDisplayName();

            // Select previously saved subnet if found
            if (_selected_subnet_id != null && subnets.get(i).getSubnetId().equals(_selected_subnet_id)) {
                selection = i + 1; // Add 1 for "Default Subnet" entry
            }
        }

        AsyncUpdater.getInstance().updateCombo(_subnet_chooser, entries, selection);
        AsyncUpdater.getInstance().updateEnabledState(_subnet_chooser, true);

        // If a subnet was pre-selected, check if warning is needed
        if (selection > 0) {
            Ec2Operations.SubnetInfo selectedSubnet = subnets.get(selection - 1);
            if (!selectedSubnet.isMapPublicIpOnLaunch()) {
                AsyncUpdater.getInstance().schedule(new AsyncUpdateTarget() {
                    @Override
                    public void execute() {
                        _subnet_warning_label.setText(TextFactory.getText("CloudAccounts.amazon.subnet.no_public_ip_warning"));
                        _subnet_warning_label.setVisible(true);
                        // Force layout refresh for the warning label
                        _subnet_warning_label.getParent().layout(true, true);
                    }
                });
            }
        }
    }

    @Override
    public void describeSubnetsFailed(Exception ex) {
        // _selected_subnet_id is left unchanged, so saving keeps the prior subnet id.
        Debug.log.out("AmazonAccountEditDialog.describeSubnetsFailed()", ex);
        // Show error in subnet chooser
        AsyncUpdater.getInstance().updateCombo(_subnet_chooser,
                new String[] {TextFactory.getText("CloudAccounts.amazon.subnet.not_available")}, 0);
        AsyncUpdater.getInstance().updateEnabledState(_subnet_chooser, false);
    }

    /**
     * Status updates also come from query callbacks, so the assignment is synchronized on the
     * dialog. The link text itself is updated through AsyncUpdater.
     */
    private void updateStatus(Status status) {
        synchronized (this) {
            _current_status = status;
        }
        AsyncUpdater.getInstance().updateLink(_status_label, status.getStatusLabel());
    }

    /**
     * Pairs a user-facing message with an optional exception. The presence of the exception
     * decides both the link markup and the severity of the details status.
     */
    private class Status {

        private final String _friendly_message;
        private final Exception _failure;

        public Status(String message) {
            this(message, null);
        }

        public Status(String message, Exception failure) {
            _friendly_message = message;
            _failure = failure;
        }

        public String getStatusLabel() {
            if (_failure == null) {
                return _friendly_message;
            }
            // The anchor markup is what makes the Link clickable and lets it open the details
            // dialog.
            return _friendly_message + " <a>" + TextFactory.getText("Details...") + "</a>";
        }

        public IStatus getIStatus() {
            int type;
            if (_failure == null) {
                // INFO without an exception, ERROR with one.
                type = org.eclipse.core.runtime.Status.INFO;
            } else {
                type = org.eclipse.core.runtime.Status.ERROR;
            }

            String message = _friendly_message;
            if (_failure != null) {
                // The details carry the exception's localized message, while the dialog's main
                // message stays the friendly text.
                message = _failure.getLocalizedMessage();
            }

            return new org.eclipse.core.runtime.Status(type, "com.dalvinia.wpicore", message, _failure);
        }

        public void openDetailsDialog() {
            ErrorDialog.openError(getShell(), TextFactory.getText("Details"), _friendly_message, getIStatus());
        }
    }

    /**
     * Recipes queued for deletion and for saving. They are filled by the Remove, Add and Edit
     * buttons and written only by saveChanges.
     */
    private List<AmazonAMICloudMachineLaunchRecipe> _images_removed = new ArrayList<>();
    private List<AmazonAMICloudMachineLaunchRecipe> _images_changed = new ArrayList<>();
    // the account being edited
    private AmazonConfiguration _account;
    /**
     * Set by security-group queries and by successful creation, and cleared by the checkbox.
     * okPressed creates a group only while this is false and the box is checked.
     */
    private boolean _security_group_found = false;

    // these fields are saved until the dialog has been closed.
    private String _account_name;
    private String _account_access_id;
    private String _account_secret_key;
    /**
     * Updated live by the choosers and query callbacks. null for the VPC and subnet means the
     * default entry.
     */
    private String _selected_key;
    private String _selected_vpc_id;
    private String _selected_subnet_id;
    /**
     * null until the first successful query and again after a region change or a default choice.
     * The selection branches check for null before indexing.
     */
    private List<Ec2Operations.VpcInfo> _vpcs; // Store available VPCs
    private List<Ec2Operations.SubnetInfo> _subnets; // Store available subnets for selected VPC
    private AmazonRegion _account_region;

    private List<AmazonAMICloudMachineLaunchRecipe> _images;

    /**
     * Starts as an empty status so that clicking the link before any update finds an object.
     */
    private Status _current_status = new Status("");

    private Text _name_field;
    private Text _access_key_field;
    private Text _secret_key_field;
    private Button _create_security_group;
    private Button _verify_button;
    private Link _status_label;
    private org.eclipse.swt.widgets.List _image_listbox;
    private Button _add_id_button;
    private Button _edit_id_button;
    private Button _remove_id_button;
    private Combo _region_chooser;
    private Combo _vpc_chooser; // VPC selector
    private Combo _subnet_chooser; // Subnet selector
    private Label _subnet_warning_label; // Warning for subnet without public IP
    private Combo _security_key_chooser;
    private CompletableFuture<Void> _verification_future; // For timeout handling
    /**
     * The order of these values fixes the region combo's item indices.
     */
    static final AmazonRegion[] AMAZON_REGIONS = AmazonRegion.values();
}
