/*
 * Asks how many Azure engines to start for one account, then closes and starts them in a
 * background Eclipse Job. The privilege check runs in the constructor. Without the privilege, it
 * shows an error, the body is left empty, and OK behaves as Cancel. The spinner value and account
 * are captured before closing, because the widgets are disposed afterwards. The job records its
 * thread so that cancelling can interrupt the launch.
 */
package com.dalvinia.plugin.wpicore.view.engines;

import com.webperfcenter.trainer.controller.engines.azure.AzureConfiguration;
import com.webperfcenter.trainer.controller.engines.azure.AzureMachineLaunchRecipe;
import com.webperfcenter.trainer.controller.engines.azure.AzureUserDataEngines;
import com.webperfcenter.trainer.model.engines.CloudMachineLaunchRecipeProviders;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.privilege.PrivilegeManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

public class CreateAzureEnginesDialog extends WpiTitleAreaDialog {
	/**
	 * The upper bound comes from the system property wpi.azure.max.engines. Integer.getInteger
	 * falls back to 20 when the property is absent or not an integer.
	 */
	private static final int MAX_ENGINES =
			Integer.getInteger( "wpi.azure.max.engines", 20 );

	public CreateAzureEnginesDialog( Shell s, AzureConfiguration account ) {
		super( s);
		
		EntitlementGate.ensureEntitlementConfirmed(s);
		// Runs before the dialog opens, so an unlicensed user sees the error box immediately and
		// then an empty dialog.
		if( !PrivilegeManager.getInstance().hasRemoteEnginePrivileges() ){
			setErrorMessage( TextFactory.getText("AddEngine.cloud_requires_license") );
			MessageDialog.openError(s,
					TextFactory.getText("AddEngine.title"),
					TextFactory.getText("AddEngine.cloud_requires_license") );
			_no_license = true;
		}
		_account = account;
	}

	@Override
	protected Control createDialogAreaControl( Composite parent ) {
		if( _no_license ){
			return new Composite( parent, SWT.NONE );
		}

		Composite body = new Composite( parent, SWT.NONE );
		body.setLayout( new GridLayout( 2, false ) );

		Label label = new Label( body, SWT.NONE );
		label.setText( TextFactory.getText( "CreateCloudEnginesDialog.num_engines" ) );

		// Whole numbers from 1 to MAX_ENGINES, starting at 1; the tooltip states the maximum.
		_num_engines = new Spinner( body, SWT.BORDER | SWT.NONE );
		_num_engines.setDigits( 0 );
		_num_engines.setSelection( 1 );
		_num_engines.setIncrement( 1 );
		_num_engines.setMinimum( 1 );
		_num_engines.setMaximum( MAX_ENGINES );
		
		String max_engines_hint =
				TextFactory.getText( "CreateAzureEnginesDialog.max_engines_hint",
						MAX_ENGINES );
		_num_engines.setToolTipText( max_engines_hint );
		
		_num_engines.setLayoutData(
			new GridData( SWT.LEFT, SWT.CENTER, false, false ) );

		return body;
	}

	@Override
	protected void setInitialButtonState() {
		// allow the user to continue here for simplicity, even if the result of
		// continuing to okPressed() is that the dialog is closed
		setOkEnabled( true );
	}

	@Override  // WpiTitleAreaDialog
	protected String getOkButtonLabel() {
		return TextFactory.getText( "Create" );
	}

	@Override  // WpiTitleAreaDialog
	protected void okPressed() {
		if( _no_license ){
			cancelPressed();
			return;
		}

		// Read before super.okPressed closes the dialog and disposes the spinner.
		final int engine_count = _num_engines.getSelection();
		final AzureConfiguration account = _account;

		super.okPressed();

		Job launch = new Job(TextFactory.getText(
				"CreateCloudEnginesDialog.progress.starting_engines")) {
			private volatile Thread _worker;

			@Override  // Job
			protected IStatus run(IProgressMonitor monitor) {
				// Stored so that canceling, called from another thread, can interrupt the launch.
				_worker = Thread.currentThread();
				try{
					// Always launches with the named "azure-http-engine-medium" recipe.
					AzureMachineLaunchRecipe recipe =
							AzureUserDataEngines.getAzureUserDataEngine( "azure-http-engine-medium" );
					account.createCloudEngineLauncher(
								CloudMachineLaunchRecipeProviders.createFromCloudMachineLaunchRecipe( recipe ),
								engine_count, null ).launchEngines( true );
					return Status.OK_STATUS;
				}catch( Exception e ){
					Debug.log.out( "Exception while launching Azure cloud engine - ", e );
					// A failure is reported in a UI-thread error dialog, and the job then returns
					// OK status. A failure after cancellation or interruption is silent and ends
					// as CANCEL_STATUS.
					if( !monitor.isCanceled() && !Thread.currentThread().isInterrupted() ){
						final String message = e.getMessage();
						Display.getDefault().asyncExec( new Runnable(){
							@Override
							public void run(){
								MessageDialog.openError(
										Display.getDefault().getActiveShell(),
										TextFactory.getText( "CreateAzureEnginesDialog.launch_failed_title" ),
										message );
							}
						} );
						return Status.OK_STATUS;
					}
				}
				return Status.CANCEL_STATUS;
			}

			@Override  // Job
			protected void canceling() {
				// interrupt the worker thread running the launch
				Thread w = _worker;
				if( w != null ){
					// Interrupting the recorded worker thread is how a cancel request reaches the
					// running launch call.
					w.interrupt();
				}
			}
		};
		// Marks the job as user-initiated so that Eclipse shows its progress to the user.
		launch.setUser(true);
		launch.schedule();
	}

private final AzureConfiguration _account;
private boolean _no_license = false;
private Spinner _num_engines;
}
