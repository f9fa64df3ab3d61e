/*
 * Editor that shows a report for one test case, or for one replay of it when the input names a
 * replay. fillUserPanel creates the panel and registers the editor as its busy listener. Later,
 * testcaseAvailable passes the test case or replay plus the input's property map to the panel,
 * shows the content and republishes the selection. The selection wraps the test case and its
 * repository, and it stays null until a test case has arrived. Busy changes switch the panel
 * cursor, and the title image follows modifiability.
 */
package com.dalvinia.plugin.wpicore.editors.reports.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.editors.BaseTestcaseEditor;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.BusyListener;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class TestcaseReportEditor extends BaseTestcaseEditor implements
		BusyListener {
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.reports.testcase.TestcaseReportEditor";

	private TestcaseReportEditorPanel _editor;
	private HTTPTestCase _testcase;

	@Override
	protected void fillUserPanel(Composite user_panel) {
		user_panel.setLayout(new FillLayout());
		_editor = new TestcaseReportEditorPanel(user_panel);
		_editor.addBusyListener(this);
	}

	@Override
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.testcase_report";
	}

	public void testcaseAvailable(HTTPTestCase testcase) {
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_LTREPORT);
		TestcaseReportEditorInput input = (TestcaseReportEditorInput) getInput();
		String replay_name = input.getReplayName();
		_testcase = testcase;
		// With a replay name, the panel reports on that replay and takes the test case from the
		// replay itself. With a null name, it reports on the whole test case.
		if (replay_name != null) {
			_editor.setReplay(testcase.getReplay(replay_name), getInput()
					.getProperties());
		} else {
			_editor.setTestcase(_testcase, getInput().getProperties());
		}
		showContentPanel();
		// Publishes a selection built from the test case that was just stored.
		setSelection(getSelection());
	}

	@Override
	public void dispose() {
		_editor.removeBusyListener(this);
		super.dispose();
	}

	@Override
	public ISelection getSelection() {
		if (_testcase == null) {
			return null;
		}
		return new TestcaseSelection(_testcase, RepositoryManager
				.getInstance().getRepository(
						((TestcaseReportEditorInput) getEditorInput())
								.getRepositoryName()), ID);
	}

	public void busyStatusChanged(Object target, boolean busy) {
		if (busy) {
			_editor.setCursor(getSite().getShell().getDisplay().getSystemCursor(
					SWT.CURSOR_WAIT));
		} else {
			_editor.setCursor(null);
		}
	}

	public void saveState() {
		_editor.saveState(getInput().getProperties());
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
