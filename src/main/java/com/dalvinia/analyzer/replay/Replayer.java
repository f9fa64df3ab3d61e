package com.dalvinia.analyzer.replay;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;

/**
 * Replays one testcase with a single virtual user, as the replay views and actions drive it: the
 * testcase and its settings, the state of the replay (stopped, playing, thinking, paused) and the
 * listeners that follow it.
 */
public class Replayer implements TestcaseFactory {

	private enum State {
		STOPPED, PLAYING, THINKING, PAUSED
	}

	private static final Replayer INSTANCE = new Replayer();

	/** The replayer of the workbench. */
	public static Replayer getInstance() {
		return INSTANCE;
	}

	/** A separate replayer, e.g. for a simulated replay that must not disturb the workbench's. */
	public static Replayer createTestReplayer() {
		return new Replayer();
	}

	Replayer() {
	}

	public void addReplayerListener(ReplayerListener listener) {
		_listeners.addIfAbsent(listener);
	}

	public void removeReplayerListener(ReplayerListener listener) {
		_listeners.remove(listener);
	}

	/** Sets the testcase (HTTP or browser) to replay next. */
	public synchronized void setTestcase(Repository repository, ITestcase testcase) {
		checkStopped();
		_repository = repository;
		_testcase = testcase;
	}

	public void setFastMode(boolean fast) {
		_fast_mode = fast;
	}

	public void setReplayMode(ReplayMode mode) {
		_replay_mode = mode;
	}

	public void setPlayMode(PlayMode mode) {
		_play_mode = mode;
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator generator) {
		_think_time_generator = generator;
	}

	public void setBrowserSpecification(BrowserSpecification spec) {
		_browser_spec = spec;
	}

	/** The datasets start again from their first rows on the next replay. */
	public void resetParameterProvider() {
		_reset_parameters = true;
	}

	/**
	 * Starts the replay of the testcase set, or resumes a paused one.
	 * @throws IOException when the replay cannot be prepared
	 * @throws IllegalStateException when no testcase is set
	 */
	public void play() throws IOException {
		boolean resumed;
		synchronized (this) {
			if (_state == State.PLAYING || _state == State.THINKING)
				return;
			resumed = _state == State.PAUSED;
			if (resumed)
				_state = State.PLAYING;
			else if (_testcase == null)
				throw new IllegalStateException("No testcase to replay");
		}
		if (resumed) {
			for (ReplayerListener listener : _listeners)
				listener.replayStarted();
			return;
		}
		// The listeners attach to the virtual user, so it exists before they hear of the replay.
		startVirtualUser();
		for (ReplayerListener listener : _listeners)
			listener.aboutToStartReplay();
	}

	/**
	 * Creates the virtual user for the testcase and starts it.
	 * @throws UnsupportedOperationException always: sending a replay's requests needs the playback
	 *         engine, which this build does not hold (left to the issue that adds the engine).
	 */
	private void startVirtualUser() {
		throw new UnsupportedOperationException("Replaying " + _testcase.getName() + " needs the playback engine, which this build does not hold");
	}

	/** Pauses a playing replay. */
	public void pause() {
		synchronized (this) {
			if (_state != State.PLAYING && _state != State.THINKING)
				return;
			_state = State.PAUSED;
		}
		for (ReplayerListener listener : _listeners)
			listener.replayPaused();
	}

	/** Ends the replay after the current request. */
	public void requestStop() {
		synchronized (this) {
			if (_state == State.STOPPED)
				return;
			_state = State.STOPPED;
			_virtual_user = null;
		}
		for (ReplayerListener listener : _listeners)
			listener.replayStopped();
	}

	private void checkStopped() {
		if (_state != State.STOPPED)
			throw new IllegalStateException("A replay is running");
	}

	public boolean isPlaying() {
		return _state == State.PLAYING;
	}

	public boolean isThinking() {
		return _state == State.THINKING;
	}

	public boolean isPaused() {
		return _state == State.PAUSED;
	}

	public boolean isStopped() {
		return _state == State.STOPPED;
	}

	/** The testcase being replayed. */
	public ITestcase getTestcase() {
		return _testcase;
	}

	/** The HTTP testcase being replayed, or null for a browser testcase. */
	public HTTPTestCase getReplayTestcase() {
		return _testcase instanceof HTTPTestCase ? (HTTPTestCase) _testcase : null;
	}

	public Repository getRepository() {
		return _repository;
	}

	/** The virtual user running the replay, or null while stopped. */
	public IVirtualUser getVirtualUser() {
		return _virtual_user;
	}

	/** The replay the last run recorded, or null. */
	public HTTPTestCaseReplay getReplay() {
		return _replay;
	}

	/** The result holding the errors of the last run, or null. */
	public LoadtestResult getResult() {
		return _result;
	}

	/** The HTTP testcase being replayed, or null while stopped. */
	@Override
	public HTTPTestCase getCurrentTestcase() {
		return isStopped() ? null : getReplayTestcase();
	}

	@Override
	public void addFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.addIfAbsent(listener);
	}

	@Override
	public void removeFactoryListener(TestcaseFactoryListener listener) {
		_factory_listeners.remove(listener);
	}

	/** Listeners of the transactions of the running replay. */
	@Override
	public void addTransactionListener(TransactionListener listener) {
		_transaction_listeners.addIfAbsent(listener);
	}

	@Override
	public void removeTransactionListener(TransactionListener listener) {
		_transaction_listeners.remove(listener);
	}

	/** The index of the last page the replay completed, -1 before the first. */
	public int getLastCompletedPage() {
		return _last_completed_page;
	}

	private final CopyOnWriteArrayList<ReplayerListener> _listeners = new CopyOnWriteArrayList<ReplayerListener>();
	private final CopyOnWriteArrayList<TestcaseFactoryListener> _factory_listeners = new CopyOnWriteArrayList<TestcaseFactoryListener>();
	private final CopyOnWriteArrayList<TransactionListener> _transaction_listeners = new CopyOnWriteArrayList<TransactionListener>();
	private volatile State _state = State.STOPPED;
	private volatile Repository _repository;
	private volatile ITestcase _testcase;
	private volatile IVirtualUser _virtual_user;
	private volatile HTTPTestCaseReplay _replay;
	private volatile LoadtestResult _result;
	private volatile int _last_completed_page = -1;
	private volatile boolean _fast_mode;
	private volatile boolean _reset_parameters;
	private volatile ReplayMode _replay_mode;
	private volatile PlayMode _play_mode;
	private volatile ThinkTimeGenerator _think_time_generator;
	private volatile BrowserSpecification _browser_spec;
}
