package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.analyzer.replay.BaseReplayListener;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.swt.async.AsyncUpdater;

/**
 * Keeps the editor's replay bar in step with the replays of its testcase: a replay of the
 * testcase that starts is shown as running in the bar as soon as the testcase holds it, and the
 * bar is told when it stops. Listens to the replayer until the bar is disposed.
 */
public class ReplayStatusSynchronizer extends BaseReplayListener
{
	private ReplayStatusSynchronizer(TestcaseEditorPane pane, IReplaySelectionBar bar, Replayer replayer)
	{
		_pane = pane;
		_bar = bar;
		_replayer = replayer;
	}

	public static ReplayStatusSynchronizer attach(TestcaseEditorPane pane, IReplaySelectionBar bar)
	{
		final Replayer replayer = Replayer.getInstance();
		final ReplayStatusSynchronizer synchronizer = new ReplayStatusSynchronizer(pane, bar, replayer);
		replayer.addReplayerListener(synchronizer);
		bar.getControl().addDisposeListener(e -> replayer.removeReplayerListener(synchronizer));
		synchronizer.noticeAvailableReplays();
		return synchronizer;
	}

	/**
	 * Looks for the running replay of this testcase among the testcase's replays, and tells the
	 * bar about it once it is there.
	 */
	public void noticeAvailableReplays()
	{
		HTTPTestCaseReplay replay = findRunningReplay();
		if (replay != null && replay != _running)
		{
			_running = replay;
			_bar.handleReplayStarted(replay);
		}
	}

	/** The replay the replayer runs for this testcase, once the testcase holds it; else null. */
	private HTTPTestCaseReplay findRunningReplay()
	{
		if (_replayer.isStopped())
			return null;
		HTTPTestCase testcase = _pane.getCoreData().testcase;
		if (_replayer.getTestcase() != testcase)
			return null;
		HTTPTestCaseReplay replay = _replayer.getReplay();
		if (replay == null || !testcase.getReplays().contains(replay))
			return null;
		return replay;
	}

	@Override public void replayStarted()
	{
		AsyncUpdater.asyncIfNotDisposed(_bar.getControl(), this::noticeAvailableReplays);
	}

	@Override public void replayStopped()
	{
		AsyncUpdater.asyncIfNotDisposed(_bar.getControl(), () -> {
			HTTPTestCaseReplay stopped = _running;
			if (stopped == null)
				return;
			_running = null;
			_bar.handleReplayStopped(stopped);
			_pane.refreshReplays();
		});
	}

	private final TestcaseEditorPane _pane;
	private final IReplaySelectionBar _bar;
	private final Replayer _replayer;
	/** The replay the bar shows as running, or null. */
	private HTTPTestCaseReplay _running;
}
