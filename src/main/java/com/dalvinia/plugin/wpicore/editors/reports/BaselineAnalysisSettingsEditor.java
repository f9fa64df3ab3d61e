/*
 * Builds a form for baseline analysis settings: a marker-count field, a recording-bandwidth combo
 * and a Restore Defaults button. The form is filled from a BaselineAnalysisSettings object, or
 * from the global defaults when none is given. initValues pushes the held settings into the
 * widgets. getSettings writes the widget values back into the held object and returns a new object
 * built from it. The button replaces the held object and refills the widgets.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.ColumnLayout;

public class BaselineAnalysisSettingsEditor extends Composite implements SelectionListener
{
	public BaselineAnalysisSettingsEditor(Composite parent)
	{
		this(parent, null, null);
	}

	public BaselineAnalysisSettingsEditor(Composite parent, LoadProfile profile, BaselineAnalysisSettings settings)
	{
		super(parent, SWT.NONE);

		_profile = profile;
		_editing_global = false;
		_settings = settings;
		// A null settings argument, as the one-argument constructor passes, marks this editor as
		// editing the global defaults rather than one profile's settings.
		if (_settings == null)
		{
			_editing_global = true;
			_settings = BaselineAnalysisSettings.getDefaultSettings();
		}
		
		ColumnLayout layout = new ColumnLayout();
		layout.maxNumColumns = 1;
		this.setLayout(layout);
		
		Group usercap_group = new Group(this, SWT.SHADOW_ETCHED_IN);
		usercap_group.setText(TextFactory.getText("Bandwidth_Analysis"));
		usercap_group.setLayout(new GridLayout(2, false));
		
		Label prompt = new Label(usercap_group, SWT.NONE);
		prompt.setText(TextFactory.getText("Maximum_bandwidth_markers"));
		prompt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_CENTER, true, false));
		
		_num_markers = new ValidatedText(usercap_group, SWT.BORDER);
		_num_markers.setPreferredWidth(6);
		// The verifier limits typing to positive-integer characters, but the field can still be
		// left blank, which getSettings allows for.
		_num_markers.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_num_markers.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_FILL, false, false));
		
		Label prompt2 = new Label(usercap_group, SWT.NONE);
		prompt2.setText(TextFactory.getText("Bandwidth_of_original_recording"));
		prompt2.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_CENTER, true, false));

		_network_speed = new NetworkSpeedCombo(usercap_group);
		_network_speed.getControl().setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL, GridData.VERTICAL_ALIGN_FILL, false, false));

		Composite restore_area = new Composite(this, SWT.NONE);
		restore_area.setLayout(new RowLayout());
		Button restore = new Button(restore_area, SWT.PUSH);
		restore.setText(TextFactory.getText("Restore_Defaults"));
		restore.addSelectionListener(this);
		
		// Must run last, because it writes into both controls created above.
		initValues();
	}

	private void initValues()
	{
		_num_markers.setText(Integer.toString(_settings.getNumberBandwidthMarkers()));
		// The profile is passed through as given; it is null when the one-argument constructor was
		// used.
		NetworkSpeedSetting recording_bandwidth = _settings.getRecordingBandwidth(_profile);
		_network_speed.setSelection(recording_bandwidth);
	}

	public BaselineAnalysisSettings getSettings()
	{
		String num_markers = _num_markers.getText().trim();
		// A blank field keeps the stored marker count instead of making parseInt throw on an empty
		// string.
		if (num_markers.length() > 0)
			_settings.setNumberBandwidthMarkers(Integer.parseInt(num_markers));
		_settings.setRecordingBandwidth(_network_speed.getSelection());
		// Returns a new object constructed from the held settings rather than the held object
		// itself.
		return new BaselineAnalysisSettings(_settings);
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	public void widgetSelected(SelectionEvent e)
	{
		// For the global defaults, restore uses a freshly constructed settings object; for a
		// profile, it takes the global defaults, so a profile resets to whatever the global
		// settings hold.
		if (_editing_global)
			_settings = new BaselineAnalysisSettings();
		else
			_settings = BaselineAnalysisSettings.getDefaultSettings();
		// Only the widgets change here; the values reach a caller only when getSettings is called.
		initValues();
	}

	private boolean _editing_global;
	private ValidatedText _num_markers;
	private NetworkSpeedCombo _network_speed;
	private BaselineAnalysisSettings _settings;
	private LoadProfile _profile;
}
