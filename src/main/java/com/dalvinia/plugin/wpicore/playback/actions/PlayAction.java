/*
 * Starts an interactive replay of the selected HTTP testcase in the singleton Replayer, and
 * reports the result when the replay stops with a serious error. run() validates the testcase and
 * may raise the content view, but only when no replay is active. It then configures the replayer
 * from the play mode and calls the static play(), which attaches a one-shot listener. On stop,
 * that listener refreshes the views and, on the display thread, opens an error dialog built around
 * the error chosen by findMostImportantError, optionally followed by the errors view.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.ExtractionError;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.model.VUOutOfDataError;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareRegistry;
import com.dalvinia.plugin.wpicore.playback.ReplayErrorDialog;
import com.dalvinia.plugin.wpicore.playback.ReplayErrorDialogWithComparison;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.ReplayErrorSelection;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.SoftwareError;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class PlayAction
extends PlaybackSelectionListenerAction
{
	/**
	 * Supplies the label, tooltip, icon, replay play mode and think-time generator, and decides in
	 * which application states updateSelection accepts the action.
	 */
	private final InteractivePlayMode _play_mode;

	public PlayAction(int size, InteractivePlayMode playmode)
	{
		// The empty text is only a placeholder; the label and tooltip come from the play mode
		// right after.
		super("");

		setText(playmode.getName());
		setToolTipText(playmode.getName());
		setImageDescriptor(playmode.getImageDescriptor(size));

		_play_mode = playmode;
	}

	@Override
	public void run()
	{
		// When a replay is already under way, the validity check is skipped and the running
		// replayer is reconfigured directly.
		if (Replayer.getInstance().isStopped())
		{
			if (!ReplayStatusCheck.validToReplay(
					getHTTPTestcaseSelection().getRootTestcase(),
					getHTTPTestcaseSelection().getRepository()))
			{
				return;
			}
		}

		Replayer replayer = Replayer.getInstance();

		if (replayer.isStopped())
		{
			if (SystemProperties.getInstance().showContentViewDuringReplay())
			{
				IWorkbench wb = PlatformUI.getWorkbench();
				IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
				IWorkbenchPage page = win.getActivePage();

				// findView gives null when the content view is not open, and then nothing is
				// brought forward.
				IViewPart part = page.findView("com.dalvinia.plugin.wpicore.content.ContentView");

				if (part != null)
				{
					page.bringToTop(part);
				}
			}
		}

		// These settings are applied on every run(), also when the replayer is not stopped, always
		// with fast mode off and interactive replay mode.
		replayer.setTestcase(getHTTPTestcaseSelection().getRepository(), getHTTPTestcaseSelection().getRootTestcase());
		replayer.setFastMode(false);
		replayer.setReplayMode(ReplayMode.INTERACTIVE);
		replayer.setPlayMode(_play_mode.getReplayMode());
		replayer.setThinkTimeGenerator(_play_mode.getThinkTimeGenerator());

		play();
	}

	@Override
	public boolean updateSelection(IStructuredSelection selection)
	{
		if (!super.updateSelection(selection))
		{
			return false;
		}

		// Both the play mode's acceptance of the current application state and a valid testcase
		// selection are required, after the superclass has accepted the selection.
		if (_play_mode.acceptable(AppStateMonitor.getInstance().getState())
				&& isCurrentTestcaseSelectionValid())
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns true only if Replayer.play() returns normally. On IOException the user sees an error
	 * dialog carrying the exception's localized message, and false is returned.
	 */
	public static boolean play()
	{
		boolean success = false;

		try
		{
			// The listener is added before play() so the stop notification is caught, and only
			// when no replay is active, since a resumed replay already has one; it removes
			// itself on stop, so one listener exists per started replay.
			if (Replayer.getInstance().isStopped())
			{
				Replayer.getInstance().addReplayerListener(createReplayerListener());
			}
			Replayer.getInstance().play();
			success = true;
		}
		catch (IOException e)
		{
			MessageDialog.openError(
					PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
					TextFactory.getText("StartReplayBaseAction.prepare_replay_error_title"),
					TextFactory.getText("StartReplayBaseAction.prepare_replay_error", new Object[] { e.getLocalizedMessage() }));
		}

		return success;
	}

	/**
	 * Only replayStopped does work; every other callback is empty.
	 */
	private static ReplayerListener createReplayerListener()
	{
		return new ReplayerListener()
		{
			public void replayStarted()
			{
			}

			public void replayStopped()
			{
				final Replayer replayer = Replayer.getInstance();

				replayer.removeReplayerListener(this);

				// The result, the replay and the error list are read here and captured as finals
				// for the runnable below.
				final LoadtestResult testresult = replayer.getResult();
				final HTTPTestCaseReplay replay = replayer.getReplay();
				final List<Error> error_list = testresult.getErrors();

				// The editors and views show the replay the testcase now holds.
				RefreshManager.getInstance().refreshSoon(PlatformUI.getWorkbench().getDisplay());

				// When hasSeriousError() is false, the refresh is all that happens: no dialog and
				// no errors view.
				if (!testresult.hasSeriousError())
				{
					return;
				}

				// The dialog and views are SWT widgets, so asyncExec queues this work on the
				// display thread rather than running it in the listener's calling thread.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
				{
					public void run()
					{
						showErrorDialog(replayer.getRepository(), testresult, replay, error_list, findMostImportantError(error_list));
						bringErrorsViewToFront(replay);
					}
				});
			}

			public void pageCompleted(Object id)
			{
			}

			public void isThinking(boolean thinking)
			{
			}

			public void replayPaused()
			{
			}

			public void aboutToStartReplay()
			{
			}
		};
	}

	/**
	 * best_error must be a non-null PlaybackError, because it is cast and then read by
	 * createSelection. The dialog shows the total error count, and it embeds a comparison when
	 * TransactionCompareRegistry builds one for the selection.
	 */
	static void showErrorDialog(
			final Repository repository,
			final LoadtestResult testresult,
			final HTTPTestCaseReplay replay,
			List<Error> errors,
			Error best_error)
	{
		ErrorSelection selection = createSelection((PlaybackError) best_error, testresult, replay, repository);

		TransactionCompareRegistry.CompareInputWrapper compare = TransactionCompareRegistry.createEmbeddedComparison(selection);

		Dialog dialog = null;

		if (compare != null)
		{
			IWorkbench wb = PlatformUI.getWorkbench();
			IWorkbenchWindow win = wb.getActiveWorkbenchWindow();

			dialog = new ReplayErrorDialogWithComparison(win.getShell(), errors.size(), replay, compare);
		}

		// This also covers a null comparison, which falls back to the dialog without comparison.
		if (dialog == null)
		{
			dialog = new ReplayErrorDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), errors.size(), replay);
		}

		AsyncUpdater.getInstance().openDialog(dialog);
	}

	/**
	 * Maps the error's metric set id to a recorded transaction, then maps that transaction's id to
	 * the replayed transaction. When both lookups succeed, the selection points at the replayed
	 * transaction. If either lookup misses, the miss is logged and a PlaybackErrorSelection over
	 * the whole result is returned.
	 */
	private static ErrorSelection createSelection(PlaybackError error, LoadtestResult testresult, HTTPTestCaseReplay replay, Repository repo)
	{
		HttpTransaction base_txn = testresult.findTransaction(error.getMetricSetId());

		if (base_txn == null)
		{
			Debug.log.out("StartReplayBaseAction.createSelection() - error on transaction not identified in recording?");
		}
		else
		{
			HttpTransaction replay_txn = replay.getTestcase().findTransactionById(base_txn.getTransactionId());

			if (replay_txn == null)
			{
				Debug.log.out("StartReplayBaseAction.createSelection() - error on transaction not found in replay?");
			}
			else
			{
				return new ReplayErrorSelection(error.getDescription(), repo, replay, replay_txn, /*txn*/null);
			}
		}

		return new PlaybackErrorSelection(repo, testresult, /*metric_set*/null, error);
	}

	/**
	 * Starts with the first error. Any later VUOutOfDataError, SoftwareError or ExtractionError
	 * replaces the pick unconditionally, so the last of these wins. A non-warning PlaybackError
	 * replaces the pick only while the pick is warning-only. Example: [warning W, non-warning
	 * PlaybackError P, ExtractionError E] gives W, then P, then E. An empty list gives null.
	 */
	static Error findMostImportantError(List<Error> errors)
	{
		Error most_important_error = null;

		for (Error error : errors)
		{
			if (most_important_error == null)
			{
				most_important_error = error;

				continue;
			}

			if (error instanceof VUOutOfDataError
					|| error instanceof SoftwareError
					|| error instanceof ExtractionError)
			{
				most_important_error = error;
			}
			else if (most_important_error.isWarningOnly() && !error.isWarningOnly())
			{
				if (error instanceof PlaybackError)
				{
					most_important_error = error;
				}
			}
		}

		return most_important_error;
	}

	static void bringErrorsViewToFront(HTTPTestCaseReplay replay)
	{
		// The errors view opens only when the showErrorViewAfterReplay system property is set.
		if (SystemProperties.getInstance().showErrorViewAfterReplay())
		{
			AsyncUpdater.getInstance().showReplayErrors(replay);
		}
	}
}
