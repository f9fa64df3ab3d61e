/*
 * Editor that shows one report covering several replays from a repository. fillUserPanel builds
 * the report panel and registers the editor as its busy listener. Once the repository is
 * available, repositoryAvailable looks up each replay from the input's test-case and replay name
 * arrays. It hands the replays, together with the input's property map, to the panel, which also
 * uses that map as saved report state. Busy changes switch the panel cursor, and the title image
 * follows modifiability.
 */
package com.dalvinia.plugin.wpicore.editors.reports.replays;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryEditor;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class ReplaysReportEditor extends BaseRepositoryEditor implements
		BusyListener {
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.replays.ReplaysReportEditor";

	private HTTPTestCaseReplay[] _replays;
	private ReplaysReportEditorPanel _editor;

	protected void fillUserPanel(Composite user_panel) {
		user_panel.setLayout(new FillLayout());
		_editor = new ReplaysReportEditorPanel(user_panel);
		_editor.addBusyListener(this);
	}

	public void repositoryAvailable(Repository repository) {
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
		ReplaysReportEditorInput input = (ReplaysReportEditorInput) getInput();
		String[] testcase_names = input.getTestcaseNames();
		String[] replay_names = input.getReplayNames();
		// The two name arrays are read in parallel, so entry i of each names one replay. For
		// example, {"A","A"} with {"r1","r2"} yields replays r1 and r2 of test case A.
		_replays = new HTTPTestCaseReplay[testcase_names.length];
		for (int i = 0; i < _replays.length; i++) {
			HTTPTestCase testcase = repository.getTestCase(testcase_names[i]);
			_replays[i] = testcase.getReplay(replay_names[i]);
		}
		_editor.setReplays(_replays, getInput().getProperties());
		showContentPanel();
		setSelection(getSelection());
	}

	public void dispose() {
		_editor.removeBusyListener(this);
		super.dispose();
	}

	public void saveState() {
		_editor.saveState(getInput().getProperties());
	}

	// BusyListener

	public void busyStatusChanged(Object target, boolean busy) {
		if (busy) {
			_editor.setCursor(getSite().getShell().getDisplay().getSystemCursor(
					SWT.CURSOR_WAIT));
		} else {
			_editor.setCursor(null);
		}
	}

	@Override
	public void updateModifyItems() {
		if (_isModifiable) {
			setTitleImage(WPImageCache.getInstance().getImage(
					"16x16/report.png"));
		} else {
			setTitleImage(WPImageCache.getInstance().getImage(
					"report-readonly.gif"));
		}
	}
}
