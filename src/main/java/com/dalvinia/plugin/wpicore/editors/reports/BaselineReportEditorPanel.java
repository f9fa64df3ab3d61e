/*
 * Builds and shows a BaselineReport2 for one load profile inside a report editor panel.
 * setLoadProfile stores the profile and a property map, then calls updateReport, which leads to
 * generateReport restoring saved report state from that map. editSettings opens the settings
 * dialog and stores the result on the profile. saveState writes the report state and the selected
 * section back.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.model.LoadProfile;
import com.dalvinia.report.baseline2.BaselineReport2;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

public class BaselineReportEditorPanel extends ReportEditorPanel
{
	private LoadProfile _load_profile;
	private PropertyMap _state_storage;

	public BaselineReportEditorPanel(Composite parent)
	{
		super(parent);
	}

	public void setLoadProfile(LoadProfile load_profile, PropertyMap state_storage)
	{
		_load_profile = load_profile;
		_state_storage = state_storage;
		updateReport();
	}

	// Save editor and report state so we can show them next time.
	public void saveState(PropertyMap state_storage)
	{
		// Nothing is saved until generateReport has created a report.
		if (_report == null)
			return;

		_report.saveState(state_storage);
		// The key is built from the report key, while getStartingReportSection reads the fixed key
		// baseline2.#.selected_section.
		state_storage.setString(_report.getReportKey() + ".#.selected_section", this.getCurrentSection().getId());
	}

	protected CompoundReport generateReport()
	{
		_report = new BaselineReport2(_load_profile);
		_report.restoreState(_state_storage);
		return _report;
	}

	protected boolean editSettings()
	{
		BaselineAnalysisSettingsDialog dialog = new BaselineAnalysisSettingsDialog(this.getShell(), _load_profile, _load_profile.getAnalysisSettings());
		dialog.open();
		// Returns true only when the dialog was closed with OK; the new settings are then set on
		// the profile.
		if (dialog.isChanged())
		{
			_load_profile.setAnalysisSettings(dialog.getSettings());
			return true;
		}
		return false;
	}

	protected String getStartingReportSection()
	{
		return _state_storage.getString("baseline2.#.selected_section");
	}

	protected BaselineReport2 _report;
}
