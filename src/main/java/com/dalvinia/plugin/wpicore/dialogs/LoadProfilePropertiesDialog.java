/*
 * Builds a tab folder with a read-only general page and a data collection page run by a
 * ProfileDataCollectionModifier bound to the profile. setActiveTab may be called before or after
 * the folder exists, because the index is stored and applied when the folder is created. Only OK
 * commits the data collection changes.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.settings.ProfileDataCollectionConfigurationAdapter;
import com.dalvinia.plugin.wpicore.editors.loadtest.ProfileDataCollectionModifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Properties of a load profile in tabs: 0 "General" (the profile's name, its testcases and the
 * estimated users and duration), 1 "Data Collection" (sample period, page durations, URL metrics,
 * error recording limits), whose changes are written to the profile on OK.
 */
public class LoadProfilePropertiesDialog extends WpiTitleAreaDialog
{
	/**
	 * The indices match the order in which the tabs are created.
	 */
	public static final int TAB_GENERAL = 0;
	public static final int TAB_DATA_COLLECTION = 1;

	public LoadProfilePropertiesDialog(Shell shell, LoadProfile profile)
	{
		super(shell);
		_profile = profile;
	}

	/**
	 * Selects the tab shown when the dialog opens.
	 */
	public void setActiveTab(int index)
	{
		// Stored first, so a call made before the dialog area exists takes effect when it is
		// built; an index outside the tabs is ignored.
		_active_tab = index;
		if (_tabs != null && !_tabs.isDisposed() && index >= 0 && index < _tabs.getItemCount())
			_tabs.setSelection(index);
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		_tabs = new TabFolder(parent, SWT.TOP);

		TabItem general = new TabItem(_tabs, SWT.NONE);
		general.setText(TextFactory.getText("LoadProfilePropertiesDialog.general"));
		general.setControl(createGeneralPage(_tabs));

		TabItem data_collection = new TabItem(_tabs, SWT.NONE);
		data_collection.setText(TextFactory.getText("LoadProfilePropertiesDialog.data_collection"));
		_data_collection = new ProfileDataCollectionModifier(_tabs, null);
		// The modifier edits the profile's settings through this adapter.
		_data_collection.setConfiguration(new ProfileDataCollectionConfigurationAdapter(_profile));
		data_collection.setControl(_data_collection.getControl());

		// Applies a tab chosen before the folder existed.
		setActiveTab(_active_tab);
		return _tabs;
	}

	/**
	 * Two columns: a label and a read-only field per row.
	 */
	private Control createGeneralPage(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		addRow(body, "LoadProfilePropertiesDialog.name", _profile.getName());
		addRow(body, "LoadProfilePropertiesDialog.testcases", Integer.toString(_profile.getNumberEntries()));
		addRow(body, "LoadProfilePropertiesDialog.max_users", Long.toString(_profile.getEstimatedMaxUsers()));
		return body;
	}

	private static void addRow(Composite body, String key, String value)
	{
		Label label = new Label(body, SWT.NONE);
		label.setText(TextFactory.getText(key));
		Text text = new Text(body, SWT.READ_ONLY | SWT.BORDER);
		// A null value shows as empty, since SWT's Text.setText doesn't accept null.
		text.setText(value == null ? "" : value);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	@Override
	protected void okPressed()
	{
		// Committed before super.okPressed, which closes the dialog and disposes its widgets.
		_data_collection.commitChanges();
		super.okPressed();
	}

	private final LoadProfile _profile;
	private int _active_tab = TAB_GENERAL;
	private TabFolder _tabs;
	private ProfileDataCollectionModifier _data_collection;
}
