/*
 * Title-area dialog that edits an AMI launch recipe in place. The dialog area is a two-column form
 * with name, AMI id, software version and instance type. Each input sits inside a context-help
 * container and is pre-filled from the recipe. The recipe is changed only in okPressed, so
 * cancelling leaves it untouched. getImage returns the same object that was passed in.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.util.Version;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog to allow editing the properties of an AmazonAMICloudMachineLaunchRecipe.
 */
public class AmiDescriptorEditDialog extends WpiTitleAreaDialog
{
	/**
	 * Package-visible table of EC2 instance type names, grouped by family and listed small to
	 * large within each family.
	 */
	static final String INSTANCE_TYPES[] = new String[]
	{
		"t2.nano",
		"t2.micro",
		"t2.small",
		"t2.medium",
		"t2.large",
		"t2.xlarge",
		"t2.2xlarge",
		"t3.nano",
		"t3.micro",
		"t3.small",
		"t3.medium",
		"t3.large",
		"t3.xlarge",
		"t3.2xlarge",
		"m5.large",
		"m5.xlarge",
		"m5.2xlarge",
		"m5.4xlarge",
		"m5.8xlarge",
		"m5.12xlarge",
		"m5.16xlarge",
		"m5.24xlarge",
		"c5.large",
		"c5.xlarge",
		"c5.2xlarge",
		"c5.4xlarge",
		"c5.9xlarge",
		"c5.12xlarge",
		"c5.18xlarge",
		"c5.24xlarge",
		"r5.large",
		"r5.xlarge",
		"r5.2xlarge",
		"r5.4xlarge",
		"r5.8xlarge",
		"r5.12xlarge",
		"r5.16xlarge",
		"r5.24xlarge",
		"c1.medium",
		"c1.xlarge"
	};

	/**
	 * Preselected when the recipe has no saved instance type.
	 */
	private static final String DEFAULT_INSTANCE_TYPE = "c1.medium";

	private Text _name_field;
	private Text _id_field;
	private Text _version_field;
	private InstanceTypeSelector _instance_type;

	/**
	 * Edited directly by okPressed rather than through a copy.
	 */
	private AmazonAMICloudMachineLaunchRecipe _image;
	
	public AmiDescriptorEditDialog(Shell s, AmazonAMICloudMachineLaunchRecipe image)
	{
		super(s);
		_image = image;
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		
		Label label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("Name"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer name_container = new ContextHelpContainer(body, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id_name");
		name_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		_name_field = new Text(name_container, SWT.BORDER);
		// A recipe with no name gets a suggested default label.
		if (_image.getName() != null)
			_name_field.setText(_image.getName());
		else
			_name_field.setText("Load Engine image");
		
		label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("AmiDescriptorEditDialog.AMI_ID"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer id_container = new ContextHelpContainer(body, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_id");
		id_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		_id_field = new Text(id_container, SWT.BORDER);
		// A null id leaves the field empty.
		if (_image.getId() != null)
			_id_field.setText(_image.getId());
		
		label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("AmiDescriptorEditDialog.ltversion"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer version_container = new ContextHelpContainer(body, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_lt_version");
		version_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		_version_field = new Text(version_container, SWT.BORDER);
		// The version is shown in its string form and parsed back into a Version in okPressed.
		if (_image.getSoftwareVersion() != null)
			_version_field.setText(_image.getSoftwareVersion().toString());

		label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText("AmiDescriptorEditDialog.instance_type"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		ContextHelpContainer instance_type_container = new ContextHelpContainer(body, "com.dalvinia.analyzer.help.cloud_account_ec2_account_custom_ami_instance_type");
		instance_type_container.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		_instance_type = new InstanceTypeSelector(instance_type_container);

		// A saved type takes precedence; the default is used only when the recipe has none.
		String initial_selection = DEFAULT_INSTANCE_TYPE;
		String saved_type = _image.getInstanceType();
		if (saved_type != null)
			initial_selection = saved_type;
		_instance_type.setSelectedType(initial_selection);
		
		return body;
	}

	@Override
	protected void okPressed()
	{
		// Name, id and version are always overwritten from the fields, and the version is rebuilt
		// from the raw field text.
		_image.setName(_name_field.getText());
		_image.setId(_id_field.getText());
		_image.setSoftwareVersion(new Version(_version_field.getText()));
		String selected_type = _instance_type.getSelectedType();
		// A null selection keeps whatever instance type the recipe already had.
		if (selected_type != null)
			_image.setInstanceType(selected_type);
		// Runs last, so the recipe is fully updated before the dialog closes with the OK code.
		super.okPressed();
	}

	public AmazonAMICloudMachineLaunchRecipe getImage()
	{
		return _image;
	}
}
