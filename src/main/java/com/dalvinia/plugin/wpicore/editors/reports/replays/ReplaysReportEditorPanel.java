/*
 * Report panel that builds a ReplaysReport2 over the replays given to setReplays and restores the
 * report's state from the supplied property map. On saveState it writes that state back, together
 * with the id of the section currently shown. setReplays has to come before report generation,
 * since generateReport and getStartingReportSection read the stored replays and property map.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.replays2.ReplaysReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

public class ReplaysReportEditorPanel extends ReportEditorPanel {
	private HTTPTestCaseReplay[] _replays;
	protected ReplaysReport2 _report;
	private PropertyMap _state_storage;

	public ReplaysReportEditorPanel(Composite parent) {
		super(parent);
	}

	public void setReplays(HTTPTestCaseReplay[] replays, PropertyMap state_storage) {
		_replays = replays;
		_state_storage = state_storage;
		updateReport();
	}

	public void saveState(PropertyMap state_storage) {
		// Nothing is saved until a report has been generated.
		if (_report == null) {
			return;
		}
		_report.saveState(state_storage);
		state_storage.setString(_report.getReportKey() + ".#.selected_section",
				getCurrentSection().getId());
	}

	@Override
	protected CompoundReport generateReport() {
		_report = new ReplaysReport2(_replays);
		_report.restoreState(_state_storage);
		return _report;
	}

	@Override
	protected String getStartingReportSection() {
		return _state_storage.getString("replays2.#.selected_section");
	}
	
	protected boolean editSettings() {
		//do nothing
		return false;
	}

	@Override
	protected boolean hasSettings() {
		return false;
	}
}
