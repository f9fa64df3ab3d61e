/*
 * Validates a load profile through a chain of checks and dialogs, then prepares load engines in a
 * background job and starts the load test when that job finishes. validate stops at the first
 * refused check and returns false. run builds a JobScheduler whose job listener moves to the
 * display thread, may ask the user to confirm a delayed start, and then calls startTestNow.
 * startTestNow creates the LoadtestResult, hands it to the shared LoadtestController, starts the
 * test and opens the result editor. The profile and shell come from the LoadTestPreparations base
 * class.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.net.ssl.ClientCertificateManager;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.EngineConfiguration;
import com.webperfcenter.trainer.model.LPValidation;
import com.webperfcenter.trainer.model.LPValidationState;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.MessageDialogWithLink;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.plugin.wpicore.prefs.license.OnlineLicensingGate;
import com.dalvinia.plugin.wpicore.product.ApplicationModeDialog;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class StartLoadTestCommand extends LoadTestPreparations implements SchedulableCommand
{
	/**
	 * Null until startTestNow gets past preflight; after that it holds the result that was
	 * registered with the repository and the controller.
	 */
	private LoadtestResult _result;

	private final Repository _repository;
	private final IWorkbenchWindow _window;

	/**
	 * If engine preparation takes longer than this many seconds, the user must confirm the start;
	 * otherwise the test begins at once.
	 */
	static final int PREPARE_TIME_SEC_BEFORE_READY_START_DIALOG = 20;

	//----------------------------------------------------------------------------
	public StartLoadTestCommand( LoadProfile profile, Repository repository, IWorkbenchWindow window )
	{
		super( profile, window );

		_repository = repository;
		_window = window;
	}

	/**
	 * Returns true only when the profile validates. When validation recommends the load tester
	 * mode, the user must also keep that mode.
	 */
	private boolean adjustApplicationModeForProfile()
	{
		LPValidation validation = new LPValidation();
		final LPValidationState result = validation.validate( _profile );

		if ( result.contains( LPValidationState.Warnings.RECOMMEND_LOAD_TESTER_PRO ) )
		{
			ApplicationModeDialog dlg= new ApplicationModeDialog( null );
			// The dialog is offered LOADTESTER, and any other answer ends validation.
			final ApplicationMode.Mode new_mode = dlg.requestNewMode( ApplicationMode.Mode.LOADTESTER );
			if ( new_mode != ApplicationMode.Mode.LOADTESTER )
			{
				return false;
			}
		}
		// This check runs after the mode dialog, so an invalid profile is refused even when the
		// user accepted the mode.
		if ( !result.isValid() )
		{
			return false;
		}
		return true;
	}

	//----------------------------------------------------------------------------
	public boolean validate()
	{
		LoadtestController controller = LoadtestController.getInstance();

		// Any nonzero controller status refuses a second test with an error dialog.
		if ( controller.getStatus() != 0 )
		{
			MessageDialog.openError( _window.getShell(), 
									 TextFactory.getText( "StartLoadTestCommand.already_running.title" ), 
									 TextFactory.getText( "StartLoadTestCommand.already_running.message" ) );
			return false;
		}
		// Every entry's testcase must pass the replay status check, and the first failure stops
		// validation.
		for ( LoadProfileEntry entry : _profile.getEntries() )
		{
			if ( !ReplayStatusCheck.validToReplay( entry.getITestcase(), _repository ) )
			{
				return false;
			}
		}

		// The checks run in this order and stop at the first refusal, so each later dialog appears
		// only after all earlier checks have passed.
		if ( !adjustApplicationModeForProfile() )
			return false;

		if ( !checkReplaysAcceptable() )
		{
			return false;
		}

		if ( cancelOnDisabledAutoEngine() )
		{
			return false;
		}

		if ( !approveCloudEngineLaunch() )
		{
			return false;
		}

		// Throws an exception on invalid testcase assignments
		try {
			TestcasePreparation.validateForLoadTest( _repository, _profile );
		} catch (ReplayValidationFailure rvf) {
			ReplayStatusCheck.handleError(rvf);
			return false;
		}

		// The count comes from the base class's engine assignment simulation. Licensing approval
		// is asked only when new cloud engines would be created and the gate is not on the legacy
		// file model.
		int num_engines_to_create = getAssignmentSimulationResult().getNewCloudEngines();
		if ( num_engines_to_create > 0 )
		{
			OnlineLicensingGate gate = new OnlineLicensingGate();
			if ( !gate.isOnLegacyFileModel() )
			{
				if ( !gate.approve( getShell(), _profile.getName() ) )
					return false;
			}
		}

		return true;
	}

	private boolean checkReplaysAcceptable()
	{
		// With bandwidth-only metric collection, the replay check is skipped and the test is
		// allowed.
		if ( _profile.getMetricCollectionConfig().isBandwidthMetricsOnly() )
		{
			return true;
		}

		// A TreeSet keeps the names sorted and drops duplicates, so two entries that use the same
		// unreplayed testcase list its name once.
		final Set<String> testcases_without_replays = new TreeSet<String>();
		for ( LoadProfileEntry lpe : _profile.getEntries() )
		{
			final ITestcase tc = lpe.getITestcase();
			if ( !tc.lastReplayIsSuccessful() )
			{
				testcases_without_replays.add( tc.getName() );
			}
		}
		if ( testcases_without_replays.isEmpty() )
		{
			return true;
		}

		// show dialog
		final LoadTestNoReplaysDialog dialog = new LoadTestNoReplaysDialog( getShell(), testcases_without_replays );
		dialog.open();
		// The test goes ahead only if the user approves in the dialog.
		return dialog.isOkToTest();
	}

	//----------------------------------------------------------------------------
	private boolean cancelOnDisabledAutoEngine()
	{
		// Counts the residual engines marked for automatic enabling and how many of them are
		// enabled. With 3 marked and 2 enabled, 2 < 3 shows the dialog.
		int num_residual_autoengines = 0;
		int num_enabled_autoengines = 0;

		for ( EngineConfiguration residual_engine_config : getAssignmentSimulationResult().getResidualEngines() )
		{
			if ( residual_engine_config.shouldAutomaticallyEnable() )
			{
				++ num_residual_autoengines;
				if ( residual_engine_config.isEnabled() )
				{
					++ num_enabled_autoengines;
				}
			}
		}

		if ( num_enabled_autoengines < num_residual_autoengines )
		{
			EnginesNotEnabledDialog dialog = new EnginesNotEnabledDialog( _window.getShell() );
			dialog.open();
			if ( dialog.isCancelled() )
			{
				// Returns true only when the user cancels in the dialog; otherwise validation goes
				// on.
				return true;
			}
		}
		return false;
	}

	//----------------------------------------------------------------------------
	public void run( boolean unattended )
	{
		JobScheduler jobScheduler = new JobScheduler();
		if ( unattended )
		{
			// Unattended runs get retries and a mask of 8 in place of the default 12. Because 8
			// holds only bits that are also in 12, fewer result severities block the start.
			jobScheduler.setRetryCount( DEFAULT_UNATTENDED_RETRIES );
			jobScheduler.setDoNotStartOn( 8 );
		}
		jobScheduler.scheduleJob();
	}

	//----------------------------------------------------------------------------
	public class JobScheduler
	{
		/**
		 * Severity mask tested against the job's result with IStatus.matches; a match means the
		 * test is not started.
		 */
		int _no_start_mask;
		private final PrepareLoadEnginesJob _job;
		/**
		 * Value of System.nanoTime when the scheduler was built, taken as the start of
		 * preparation.
		 */
		private final long _timestamp_first_attempt;
		boolean _force_start;

		JobScheduler()
		{
			_timestamp_first_attempt = System.nanoTime();
			_force_start = false;

			// This is the default mask, which run narrows for unattended runs before it schedules
			// the job.
			setDoNotStartOn( 12 );

			_job = new PrepareLoadEnginesJob( _profile );
			_job.addJobChangeListener( new JobChangeAdapter()
			{
				public void done( IJobChangeEvent event )
				{
					final IStatus status = event.getResult();
					if ( status.matches( _no_start_mask ) )
					{
						return;
					}

					// The dialog and the start run on the display thread, not on the thread that
					// reports the job as done.
					PlatformUI.getWorkbench().getDisplay().asyncExec( new Runnable()
					{
						public void run()
						{
							if ( !_force_start )
							{
								// TimeUnit.convert truncates, so 20.9 seconds counts as 20 and the
								// test starts at once. At 21 seconds or more the dialog opens with
								// READY_START_DIALOG_DURATION_AFTER_PREPARE, and a false answer
								// cancels the start.
								if ( getElapsedTimeSinceFirstAttempt( TimeUnit.SECONDS ) > PREPARE_TIME_SEC_BEFORE_READY_START_DIALOG )
								{
									boolean proceed = LoadTestReadyToStartDialog.openStartIn( getShell(), 
																							  _profile, 
																							  READY_START_DIALOG_DURATION_AFTER_PREPARE );
									if ( !proceed )
									{
										return;
									}
								}
							}
							startTestNow();
						}
					} );
				}
			} );
			PrepareLoadEnginesJobMonitor.monitor( _window, _job, this );
		}

		public void scheduleJob()
		{
			_job.schedule();
		}

		public void setForceStart()
		{
			_force_start = true;
			// A zero mask matches no severity, so the listener always goes on to start, and the
			// forced flag skips the delay dialog.
			_no_start_mask = 0;
		}

		long getElapsedTimeSinceFirstAttempt( TimeUnit unit )
		{
			// Converts the nanoTime difference to the requested unit, truncating toward zero.
			return unit.convert( System.nanoTime() - _timestamp_first_attempt, TimeUnit.NANOSECONDS );
		}

		public void setDoNotStartOn( int abortmask )
		{
			_no_start_mask = abortmask;
		}

		public void setRetryCount( int retries )
		{
			_job.setRetryCount( retries );
		}
	}

	static final Duration READY_START_DIALOG_DURATION_AFTER_PREPARE = new Duration( 10, Duration.Unit.SECONDS );

	//----------------------------------------------------------------------------
	void startTestNow()
	{
		try {
			// The preflight is repeated here. On failure it is logged and reported through
			// ReplayStatusCheck, and nothing is started.
			TestcasePreparation.preflightForLoadTest( _repository, _profile );
		} catch (ReplayValidationFailure rvf) {
			Debug.log.out("StartLoadTestCommand.startTestNow() - preflight failed, but load test preflight should have already been completed", rvf);
			ReplayStatusCheck.handleError(rvf);
			return;
		}

		_result = new LoadtestResult( _profile, _repository, _profile.getMetricCollectionConfig() );
		// The result is added to the repository before the controller receives it and before the
		// start is attempted.
		_repository.addLoadtestResult( _result );

		LoadtestController controller = LoadtestController.getInstance();
		controller.setLoadtest( _result, _repository );

		// update the list of datasets used by the client certificate manager
		ClientCertificateManager ccm = ClientCertificateManager.getInstance();
		// The client certificate manager gets the repository's current dataset list before the
		// test starts.
		ccm.setDatasets( _repository.getDatasetList() );

		try
		{
			// An IllegalStateException from start shows the restricted-access dialog and returns
			// before usage counting and before the editor opens.
			controller.start( System.currentTimeMillis() );
		}
		catch( IllegalStateException e )
		{
			final MessageDialogWithLink dialog = new MessageDialogWithLink( _window.getShell(),
																			"Load Testing Restricted",
																			null,
																			"Load testing requires a free account.",
																			MessageDialog.ERROR,
																			new String[]{ "OK" },
																			0,
																			"http://portal.example",
																			"http://portal.example" );
			dialog.open();

			return;
		}

		// Usage is counted under the browser load test feature when the profile includes browser
		// testcases, and under the plain load test feature otherwise.
		if ( _profile.includesBrowserTestcases() )
		{
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_LOADTEST_RB );
		}
		else
		{
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_LOADTEST );
		}

		try
		{
			// Opens the result editor for the new result. A PartInitException is only logged, and
			// the test already started keeps running.
			_window.getActivePage().openEditor(	new LoadtestResultEditorInput( _repository.getFilePath(), 
																			   _result.getName(), 
																			   true, 
																			   _result.getMetadata() ),
												"com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditor" );
		}
		catch( PartInitException e )
		{
			Debug.log.out( "StartLoadTestAction.run() - unable to open result editor.", e );
		}
	}

	//----------------------------------------------------------------------------
	public LoadtestResult getResult()
	{
		return _result;
	}


	//----------------------------------------------------------------------------
	public String getName()
	{
		Object[] args = { _profile.getName() };
		return TextFactory.getText( "StartLoadTestCommand.name", args );
	}

	/**
	 * Retry count that run passes to the job for unattended runs.
	 */
	private static int DEFAULT_UNATTENDED_RETRIES = 2;
}
