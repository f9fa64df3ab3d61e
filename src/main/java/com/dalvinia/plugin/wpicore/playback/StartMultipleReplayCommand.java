/*
 * Replays a group of testcases. A group of exactly one is replayed directly in its editor through
 * the shared Replayer, while any other size goes to a MultipleReplayController watched by a
 * non-blocking monitor dialog. Errors on the single-testcase path are logged and shown in an error
 * dialog.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.replay.CappedTTG;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroupItem;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ExceptionUtils;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;

public class StartMultipleReplayCommand implements SchedulableCommand
{

	private TestcaseGroup _testcases;
	private boolean _exhaust_datasets;
	private Shell _shell;


	public StartMultipleReplayCommand( TestcaseGroup testcases, boolean exhaust_datasets, Shell shell )
	{
		_testcases = testcases;
		_exhaust_datasets = exhaust_datasets;
		_shell = shell;
	}


	public void run( boolean unattended )
	{
		// Only a size of exactly one takes the direct path; an empty group also goes to the
		// multiple replay controller.
		if ( _testcases.getTestcases().size() == 1)
		{
			TestcaseGroupItem item = (TestcaseGroupItem)_testcases.getTestcases().get( 0 );
			runSingleTestcaseReplay( item );
		}
		else
		{
			MultipleReplayController controller = new MultipleReplayController( _testcases );
			MultipleReplayMonitorDialog monitor = new MultipleReplayMonitorDialog( _shell, controller );
			// With blocking off, opening the dialog returns at once and the controller is started
			// straight after.
			monitor.setBlockOnOpen( false );
			AsyncUpdater.getInstance().openDialog( monitor );
			controller.start();
		}

	}


	private void runSingleTestcaseReplay( TestcaseGroupItem item )
	{
		try
		{
			// The editor opens before the replayer is configured, and an exception from any of
			// these steps lands in the catch below.
			EditorManager.getInstance().openTestcaseEditor( item._repository, item._testcase );
			Replayer replayer = Replayer.getInstance();
			replayer.setTestcase( item._repository, item._testcase );
			replayer.setFastMode( false );
			// Think times are capped at the configured replay maximum, and fast mode is turned
			// off.
			replayer.setThinkTimeGenerator(
					new CappedTTG( SystemProperties.getInstance().getReplayMaxThinkTime() ) );
			replayer.setPlayMode( PlayMode.DEFAULT_MODE_REPLAY_NONINTERACTIVE );
			replayer.setReplayMode( ReplayMode.INTERACTIVE );
			replayer.play();
		}
		catch ( Exception ex )
		{
			Debug.log.out( "StartMultipleReplayCommand.runSingleTestcaseReplay() - ", ex );
			// The status carries a user-facing message built from the exception.
			ErrorDialog.openError( _shell, null, null, new Status( IStatus.ERROR, "com.dalvinia.wpicore",
					ExceptionUtils.getMessageForUser( ex ), ex) );
		}
	}


	public String getName()
	{
		return TextFactory.getText( "StartMultipleReplay.name",
				new Object[]{ Integer.valueOf( _testcases.getTestcases().size() ) } );
	}

}
