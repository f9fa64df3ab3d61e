/*
 * Report panel that builds a TestcaseReport2 either for a whole test case or for a single replay,
 * and restores its state from the supplied property map. On saveState it writes that state back,
 * plus the id of the section being shown. setTestcase and setReplay each record the target and the
 * property map and then regenerate the report. One of them must therefore be called before any
 * generation.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.testcase2.TestcaseReport2;
import com.dalvinia.util.PropertyMap;

import org.eclipse.swt.widgets.Composite;

public class TestcaseReportEditorPanel extends ReportEditorPanel {
	private HTTPTestCase _testcase;
	private HTTPTestCaseReplay _replay;
	protected TestcaseReport2 _report;
	private PropertyMap _state_storage;

	
	public TestcaseReportEditorPanel(Composite parent) {
		super(parent);
	}

	public void setTestcase(HTTPTestCase testcase, PropertyMap state_storage) {
		_testcase = testcase;
		// Clearing the replay makes generateReport build the test-case form of the report, even
		// after an earlier setReplay.
		_replay = null;
		_state_storage = state_storage;
		updateReport();
	}

	public void setReplay(HTTPTestCaseReplay replay, PropertyMap state_storage) {
		_testcase = replay.getTestcase();
		_replay = replay;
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
		if (_replay == null) {
			_report = new TestcaseReport2(_testcase);
		} else {
			_report = new TestcaseReport2(_replay);
		}
		_report.restoreState(_state_storage);
		return _report;
	}

	@Override
	protected String getStartingReportSection() {
		return _state_storage.getString("testcase.#.selected_section");
	}
	
	@Override
	protected boolean hasSettings() {
		return false;
	}

	@Override
	protected boolean editSettings() {
		return false;
	}

}
