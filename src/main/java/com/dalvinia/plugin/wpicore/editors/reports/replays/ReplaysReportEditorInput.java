/*
 * Editor input for a replays report. It keeps the test-case and replay name arrays as string
 * arrays in the inherited property map under two fixed keys. Restoring from a memento or a
 * property map through the inherited constructors brings the arrays back. The factory id ties
 * saved inputs to ReplaysReportEditorInputFactory. The tooltip adds a read-only note only while an
 * attached editor reports that it is not modifiable.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryInput;
import com.dalvinia.util.PropertyMap;

import org.eclipse.ui.IMemento;

public class ReplaysReportEditorInput extends BaseRepositoryInput {
	public static final String REPLAY_NAMES_PROP = "replay_names";
	public static final String TESTCASE_NAMES_PROP = "testcase_names";

	public ReplaysReportEditorInput(String repo_name, String[] testcase_names,
			String[] replay_names) {
		super(repo_name, "multiplereplays");
		// The two arrays need matching lengths and order, because ReplaysReportEditor reads them
		// index by index.
		setTestcaseNames(testcase_names);
		setReplayNames(replay_names);
	}

	public ReplaysReportEditorInput(IMemento memento) {
		super(memento);
	}

	public ReplaysReportEditorInput(PropertyMap props) {
		super(props);
	}

	public String getFactoryId() {
		return ReplaysReportEditorInputFactory.ID;
	}

	public String getSettingsGeneralKey() {
		return "ReplaysReportEditor";
	}

	public String[] getReplayNames() {
		return _properties.getStringArray(REPLAY_NAMES_PROP);
	}

	public void setReplayNames(String[] replay_names) {
		_properties.setStringArray(REPLAY_NAMES_PROP, replay_names);
	}

	public String[] getTestcaseNames() {
		return _properties.getStringArray(TESTCASE_NAMES_PROP);
	}

	public void setTestcaseNames(String[] testcase_names) {
		_properties.setStringArray(TESTCASE_NAMES_PROP, testcase_names);
	}
	
	public String getToolTipText() {
		String tip = TextFactory.getText("ReplaysReportEditorInput.title.tooltip") + " " + getRepositoryName();
		if (_editor != null && !((ReplaysReportEditor) _editor).isModifiable()) {
			tip += "\n" + TextFactory.getText("ReadOnly1");
		}
		return tip;
	}
}
