/*
 * Editor input for a test-case report. It adds an optional replay name, kept as a string in the
 * inherited property map, to the repository and test-case names that the base class handles. The
 * tooltip names the test case and appends a read-only note only while an attached editor is not
 * modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseTestcaseInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class TestcaseReportEditorInput extends BaseTestcaseInput {
	public static final String REPLAY_NAME_PROP = "replay_name";

	public TestcaseReportEditorInput(String repo_name, String testcase_name,
			String replay_name) {
		super(repo_name, testcase_name);
		// The editor reports on the whole test case when getReplayName returns null.
		setReplayName(replay_name);
	}

	public TestcaseReportEditorInput(IMemento memento) {
		super(memento);
	}

	public TestcaseReportEditorInput(PropertyMap props) {
		super(props);
	}

	public String getFactoryId() {
		return TestcaseReportEditorInputFactory.ID;
	}

	public String getSettingsGeneralKey() {
		return "TestcaseReportEditor";
	}

	public String getReplayName() {
		return _properties.getString(REPLAY_NAME_PROP);
	}

	public void setReplayName(String replay_name) {
		_properties.setString(REPLAY_NAME_PROP, replay_name);
	}
	
	public String getToolTipText() {
		String tip = TextFactory.getText("Testcase_Report") + ": " + getTestcaseName();
		if (_editor != null && !((TestcaseReportEditor) _editor).isModifiable()) {
			tip += "\n" + TextFactory.getText("ReadOnly1");
		}
		return tip;
	}
}
