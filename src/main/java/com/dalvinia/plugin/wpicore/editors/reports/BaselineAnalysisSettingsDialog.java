/*
 * Wraps a BaselineAnalysisSettingsEditor in a title-area dialog so a caller can edit the baseline
 * analysis settings of a load profile. The editor is built when the dialog area is created. On OK,
 * the dialog takes the edited settings from the editor and marks itself changed. Callers open the
 * dialog, then check isChanged before reading getSettings.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BaselineAnalysisSettingsDialog extends WpiTitleAreaDialog
{
	/**
	 * Set only in okPressed, so Cancel or closing the dialog leaves it false and getSettings
	 * returns the object passed to the constructor.
	 */
	private boolean _changed = false;
	private BaselineAnalysisSettings _settings;
	private LoadProfile _profile;
	
	public BaselineAnalysisSettingsDialog(Shell parent_shell, LoadProfile profile, BaselineAnalysisSettings settings)
	{
		super(parent_shell);
		_profile = profile;
		_settings = settings;
	}
	
	protected Control createDialogAreaControl(Composite parent)
	{
		_editor = new BaselineAnalysisSettingsEditor(parent, _profile, _settings);
		return _editor;
	}

	@Override
	protected void okPressed()
	{
		_changed = true;
		// _editor is set only once createDialogAreaControl has run, which happens before the OK
		// button exists.
		_settings = _editor.getSettings();
		super.okPressed();
	}
	
	public boolean isChanged()
	{
		return _changed;
	}

	public BaselineAnalysisSettings getSettings()
	{
		return _settings;
	}

	private BaselineAnalysisSettingsEditor _editor;
}
