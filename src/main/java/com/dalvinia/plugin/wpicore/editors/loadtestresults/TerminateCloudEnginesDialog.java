/*
 * Asks the user a yes/no question about terminating active cloud engines, with the answer
 * remembered by the base dialog under a settings key taken from the constructor's `when` argument.
 * On acceptance it logs the choice and asks the cloud engine manager to terminate active
 * instances. A failure listener reports each failed instance in an error dialog on this dialog's
 * shell. On cancel it only logs before deferring to the base behaviour. The settings key also
 * selects which description text is shown.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.trainer.controller.engines.CloudAccountConfiguration;
import com.webperfcenter.trainer.controller.engines.CloudAccounts;
import com.webperfcenter.trainer.controller.engines.CloudEngineStateManager;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

public class TerminateCloudEnginesDialog extends RememberChoiceDialog
{
	/**
	 * Either constant is passed as `when`; getDialogDescription compares the stored key against
	 * AT_TEST_END.
	 */
	public static final String AT_TEST_END 	= "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_TEST_END";
	public static final String AT_SHUTDOWN 	= "c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_SHUTDOWN";
	
	public TerminateCloudEnginesDialog(Shell s, String when)
	{
		super(s, when);
	}
	
	@Override
	protected void performOkAction()
	{
		CloudAccounts.log.out("User accepted cloud engine termination : " + getSettingsKey());
		
		EngineConfigurationManager.INSTANCE.getCloudEngineManager()
		.terminateActiveCloudInstances(new CloudEngineStateManager.TerminationFailureListener()
		{
			@Override
			protected void instanceTerminationFailed(CloudAccountConfiguration connection, Exception ex)
			{
				// The inherited failure handling runs first, then the per-connection error dialog
				// is shown.
				super.instanceTerminationFailed(connection, ex);
				
				ErrorDialog.openError(TerminateCloudEnginesDialog.this.getShell(),
									  null,
									  TextFactory.getText("WpiCore.shutdowncloudengines.failure", new Object[]{connection}),
									  new Status(IStatus.ERROR, "com.dalvinia.wpicore", null, ex));
			}
		});
	}

	@Override
	protected void performCancelAction()
	{
		CloudAccounts.log.out("User cancelled cloud engine termination : " + getSettingsKey());
		
		super.performCancelAction();
	}
	
	@Override
	protected boolean isYesNo()
	{
		return true;
	}

	@Override
	protected String getDialogDescription()
	{
		// Any key other than AT_TEST_END, AT_SHUTDOWN included, falls through to the shutdown
		// description.
		if(getSettingsKey().equals(AT_TEST_END))
		{
			return TextFactory.getText("TerminateCloudEnginesDialog.description.at_end");
		}

		return TextFactory.getText("TerminateCloudEnginesDialog.description.at_shutdown");
	}
	
	@Override
	protected int getDefaultMessageType()
	{
		return 1;
	}
}
