/*
 * Asks the user, after a recording fails, whether they need support. The answer is logged to the
 * usage session log together with the browser's class. On Yes, it launches the support wizard with
 * the browser's name and version in the title and passes the testcase along.
 */
package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.usage.UsageLoggingManager;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class RecordingProgressFailedDialog
{

	public RecordingProgressFailedDialog(Browser browser, ITestcase testcase,
			Repository repository)
	{
		_browser = browser;
		_testcase = testcase;
		_repository = repository;
	}

	public boolean open()
	{
		// openQuestion returns true for Yes and false for No or for closing the dialog.
		boolean needsSupport = MessageDialog.openQuestion(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				TextFactory.getText("RecordingProgressFailedDialog.title"),
				TextFactory.getText("RecordingProgressFailedDialog.content"));
		if (needsSupport)
		{
			UsageLoggingManager.getInstance().getSessionLog().addListItem("empty-recording-support-requested", _browser.getClass().toString());

			SupportWizard.launchWizard(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
				TextFactory.getText("RecordingProgressFailedDialog.recording_failed_support_title",
						new Object[]{_browser.getName(), _browser.getVersion()}),
				TextFactory.getText ("RecordingProgressFailedDialog.recording_failed_support_description"), _testcase);
			// Returning false tells the caller that the support wizard was launched.
			return false;
		}
		else
			UsageLoggingManager.getInstance().getSessionLog().addListItem("empty-recording-no-support-needed", _browser.getClass().toString());
			// Only a No or closed dialog reaches this line, because the Yes branch has already
			// returned.
			return true;
	}

	private final Browser _browser;
	private final ITestcase _testcase;
	private final Repository _repository;

}
