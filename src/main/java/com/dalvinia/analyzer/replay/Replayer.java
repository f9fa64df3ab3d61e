/*
 * Drives a single virtual user through one testcase and turns the user's events into replay state,
 * a load test result and listener notifications. The testcase and settings are set first. play
 * then either creates a new virtual user with a fresh result and metric sets, or resumes a paused
 * one. From there, the inner UserListener moves the state as the user reports pauses, think times,
 * pages and its stop, while pause and requestStop act on the user from outside. State changes
 * happen under the instance lock, and listeners are called outside it.
 */
package com.dalvinia.analyzer.replay;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.param.ParameterSetProvider;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Error;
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

	/**
	 * PLAYING and THINKING count as running, PAUSED keeps the virtual user so it can be resumed,
	 * and STOPPED is the only state in which another testcase may be set.
	 */
	private enum State {
		STOPPED, PLAYING, THINKING, PAUSED
	}

	/**
	 * The workbench's shared replayer; createTestReplayer makes independent replayers, each with
	 * its own state and listeners.
	 */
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
		// a paused replay is resumed with its own testcase set again
		if (_state == State.PAUSED && testcase == _testcase && repository == _repository)
			return;
		// Any other change needs a stopped replayer; while running, or while paused on another
		// testcase, this throws IllegalStateException.
		checkStopped();
		_repository = repository;
		_testcase = testcase;
	}

	public void setFastMode(boolean fast) {
		// Read when the next virtual user is created: in fast mode that user gets no think-time
		// generator.
		_fast_mode = fast;
	}

	public void setReplayMode(ReplayMode mode) {
		_replay_mode = mode;
	}

	/** The play mode; a paused replay goes on in the mode set before it is resumed. */
	public void setPlayMode(PlayMode mode) {
		_play_mode = mode;
		IVirtualUser user = _virtual_user;
		// A null mode is only stored, and the next new user then falls back to the non-interactive
		// default.
		if (user instanceof VirtualUser && mode != null)
			((VirtualUser) user).setPlayMode(mode);
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator generator) {
		_think_time_generator = generator;
		IVirtualUser user = _virtual_user;
		// In fast mode the running user keeps running without think times; the generator is stored
		// for later replays.
		if (user instanceof VirtualUser && !_fast_mode)
			((VirtualUser) user).setThinkTimeGenerator(generator);
	}

	public void setBrowserSpecification(BrowserSpecification spec) {
		_browser_spec = spec;
	}

	/** The datasets start again from their first rows on the next replay. */
	public void resetParameterProvider() {
		// Only sets a flag; createParameterProvider rebuilds the dataset state at the next new
		// replay.
		_reset_parameters = true;
	}

	/**
	 * Starts the replay of the testcase set, or resumes a paused one.
	 * @throws IOException when the replay cannot be prepared
	 * @throws IllegalStateException when no testcase is set
	 */
	public void play() throws IOException {
		boolean resumed;
		VirtualUser user;
		synchronized (this) {
			// A second play while playing or thinking does nothing.
			if (_state == State.PLAYING || _state == State.THINKING)
				return;
			// The state changes to PLAYING here, under the lock, so two concurrent play calls
			// cannot both resume the same user.
			resumed = _state == State.PAUSED;
			if (resumed)
				_state = State.PLAYING;
			else if (_testcase == null)
				throw new IllegalStateException("No testcase to replay");
			// createVirtualUser sets the user and the PLAYING state while the lock is held, so
			// other threads already see the replay as running before the user starts.
			user = resumed ? (VirtualUser) _virtual_user : createVirtualUser();
		}
		if (resumed) {
			// A resume skips aboutToStartReplay; listeners only hear replayStarted again.
			user.resume();
			for (ReplayerListener listener : _listeners)
				listener.replayStarted();
			return;
		}
		// The listeners attach to the virtual user, so it exists before they hear of the replay,
		// and it starts once they are attached.
		for (ReplayerListener listener : _listeners)
			listener.aboutToStartReplay();
		user.start();
	}

	/**
	 * Creates the virtual user for the testcase, with the play mode, think times and dataset
	 * values set; the replay's result collects its errors.
	 */
	private VirtualUser createVirtualUser() {
		VirtualUser user;
		// A stepped testcase gets a browser user that carries the browser specification; any other
		// testcase gets a plain VirtualUser.
		if (_testcase instanceof SteppedTestcase)
			user = new SteppedBrowserVirtualUser((SteppedTestcase) _testcase);
		else
			user = new VirtualUser(_testcase);
		if (user instanceof SteppedBrowserVirtualUser)
			((SteppedBrowserVirtualUser) user).setBrowserSpecification(_browser_spec);
		// With no play mode set, the replay runs non-interactively.
		user.setPlayMode(_play_mode == null ? PlayMode.DEFAULT_MODE_REPLAY_NONINTERACTIVE : _play_mode);
		user.setThinkTimeGenerator(_fast_mode ? null : _think_time_generator);
		user.setParameterProvider(createParameterProvider());
		user.addVUEventListener(new UserListener(user));
		// A one-entry load profile of just this testcase backs the result, so errors are stored
		// the same way as in a load test.
		LoadProfile profile = new LoadProfile(_testcase.getName());
		LoadProfileEntry entry = new LoadProfileEntry(_testcase);
		profile.add(entry);
		// Each new replay gets a new result that replaces the last run's, and its recorded replay
		// and page index start over.
		_result = new LoadtestResult(profile, _repository, null);
		_set_ids = defineMetricSets(_result, entry);
		_replay = null;
		_last_completed_page = -1;
		_virtual_user = user;
		_state = State.PLAYING;
		return user;
	}

	/**
	 * The dataset rows of the replay: the datasets of the repository, from their first rows,
	 * unless the rows are remembered from the last replay (a setting) and not reset since.
	 */
	private ParameterProvider createParameterProvider() {
		boolean remember = SystemProperties.getInstance().isRememberDatasetStateEnabled();
		// The dataset state is rebuilt when there is none yet, a reset was requested, remembering
		// is off, or the repository changed. With remembering on and the same repository, the
		// second replay keeps the first one's set state.
		if (_parameter_sets == null || _reset_parameters || !remember || _parameter_repository != _repository) {
			// A null repository gives an empty dataset list.
			List<DataSet> datasets = _repository == null ? new ArrayList<DataSet>() : _repository.getDatasetList();
			_parameter_sets = new ParameterSetProvider(datasets, false);
			_parameter_repository = _repository;
			_reset_parameters = false;
		}
		// A new provider is made for each replay, over the kept set state.
		return new ParameterProvider(_parameter_sets);
	}

	/**
	 * Defines the metric sets of the testcase's pages and transactions in the result, so that an
	 * error names the transaction it happened on.
	 * @return the set id of each recorded transaction id
	 */
	private static Map<Integer, Integer> defineMetricSets(LoadtestResult result, LoadProfileEntry entry) {
		Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
		LoadtestResultDefinition definition = result.getDefinition();
		// Set ids are drawn from the definition in creation order: first the entry, then each page
		// followed by its transactions.
		ProfileEntryMetricSetDefinition entry_set = new ProfileEntryMetricSetDefinition(definition.getNextSetID(), entry.getName(), entry);
		definition.getTestSummaryDefinition().getProfileEntryDefinitions().add(entry_set);
		HTTPTestCase testcase = entry.getTestcase();
		// Without an HTTP testcase only the entry set is defined, and the returned map stays
		// empty.
		if (testcase == null)
			return ids;
		for (WebPage page : testcase.getWebPages()) {
			PageMetricSetDefinition page_set = new PageMetricSetDefinition(definition.getNextSetID(), testcase.getTitle(page));
			entry_set.getPageStepMetricDefinitions().add(page_set);
			for (HttpTransaction txn : page.getTransactions()) {
				TransactionMetricSetDefinition txn_set = new TransactionMetricSetDefinition(definition.getNextSetID(), testcase.getTitle(txn), txn);
				page_set.getTransactionDefinitions().add(txn_set);
				// Keyed by the recorded transaction id, which errorRecorded looks up from an
				// error's first transaction.
				ids.put(txn.getTransactionId(), txn_set.getSetId());
			}
		}
		return ids;
	}

	/** Follows the virtual user: the replay's state, its replay in the testcase and its errors. */
	private class UserListener implements VUEventListener {
		UserListener(VirtualUser user) {
			_user = user;
		}

		public void started() {
		}

		public void paused() {
			synchronized (Replayer.this) {
				// Events from a user that is no longer current, such as a finished or replaced
				// replay, are ignored, and a pause that is already recorded is not announced
				// twice.
				if (_virtual_user != _user || _state == State.PAUSED || _state == State.STOPPED)
					return;
				_state = State.PAUSED;
			}
			for (ReplayerListener listener : _listeners)
				listener.replayPaused();
		}

		public void stop() {
			synchronized (Replayer.this) {
				if (_virtual_user != _user)
					return;
				// The result is completed and the user dropped while the lock is held, so a new
				// play can start right after this.
				_result.setComplete(System.currentTimeMillis());
				_state = State.STOPPED;
				_virtual_user = null;
			}
			// Only an HTTP replay that got through bcStarted has a replayed testcase to stamp and
			// report to the factory listeners.
			HTTPTestCase replayed = _replay == null ? null : _replay.getTestcase();
			if (replayed != null) {
				replayed.setStopTime(System.currentTimeMillis());
				for (TestcaseFactoryListener listener : _factory_listeners)
					listener.testcaseCompleted(Replayer.this, replayed);
			}
			for (ReplayerListener listener : _listeners)
				listener.replayStopped();
		}

		public void thinking(boolean thinking) {
			synchronized (Replayer.this) {
				if (_virtual_user != _user || _state == State.PAUSED || _state == State.STOPPED)
					return;
				// Think time switches the state between THINKING and PLAYING; a pause or stop that
				// happened in the meantime takes precedence.
				_state = thinking ? State.THINKING : State.PLAYING;
			}
			for (ReplayerListener listener : _listeners)
				listener.isThinking(thinking);
		}

		/**
		 * The first pass starts the replay; of an HTTP testcase it makes the replay, which the
		 * testcase holds from then on.
		 */
		public void bcStarted() {
			// Later passes of the same user do not start the replay again.
			if (_started)
				return;
			_started = true;
			// A browser testcase has no replayed HTTP copy, so listeners are only told that the
			// replay started.
			if (!(_testcase instanceof HTTPTestCase)) {
				for (ReplayerListener listener : _listeners)
					listener.replayStarted();
				return;
			}
			HTTPTestCase testcase = (HTTPTestCase) _testcase;
			HTTPTestCase replayed = _user.getLastPass().getTestcase();
			Date start = new Date(_user.getLastPass().getStartTime());
			// The replayed copy is named by its local start time, formatted as year-month-day
			// hours:minutes:seconds.
			replayed.setName(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(start));
			replayed.setStartTime(start.getTime());
			// The replay links the recorded testcase, its replayed copy and the result, and is
			// added to the recorded testcase's replays.
			_replay = new HTTPTestCaseReplay(testcase, replayed, _result, start);
			testcase.addReplay(_replay);
			for (TestcaseFactoryListener listener : _factory_listeners)
				listener.testcaseStarted(Replayer.this, replayed);
			for (ReplayerListener listener : _listeners)
				listener.replayStarted();
		}

		public void bcEnded(boolean complete) {
		}

		public void loopStarted() {
		}

		public void loopEnded(boolean complete) {
		}

		public void pageStarted(Object id) {
		}

		public void pageEnded(Object id, boolean complete) {
			// Incomplete pages are not reported, and only an Integer id updates the last completed
			// page index.
			if (!complete)
				return;
			if (id instanceof Integer)
				_last_completed_page = (Integer) id;
			for (ReplayerListener listener : _listeners)
				listener.pageCompleted(id);
		}

		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			// Transaction events are passed straight to the transaction listeners and do not
			// change the replay state.
			for (TransactionListener listener : _transaction_listeners)
				listener.requestStarted(txn, handler);
		}

		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			for (TransactionListener listener : _transaction_listeners)
				listener.requestCompleted(txn, handler);
		}

		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			for (TransactionListener listener : _transaction_listeners)
				listener.responseStarted(txn, handler);
		}

		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			for (TransactionListener listener : _transaction_listeners)
				listener.responseCompleted(txn, handler);
		}

		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
			for (TransactionListener listener : _transaction_listeners)
				listener.transactionRestartedForCAN(txn, handler);
		}

		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
			for (TransactionListener listener : _transaction_listeners)
				listener.transactionFailure(txn, handler, error);
		}

		public void connectionInitiated(ChannelConnectionHandler handler) {
		}

		public void connectionOpened(ChannelConnectionHandler handler) {
		}

		public void connectionClosed(ChannelConnectionHandler handler, Error error) {
		}

		/** The error goes to the result, named by the metric set of its transaction. */
		public void errorRecorded(Error error) {
			// Only a PlaybackError carries a transaction chain; the set id of the chain's first
			// transaction names the error.
			List<HttpTransaction> chain = error instanceof PlaybackError ? ((PlaybackError) error).getTransactionChain() : null;
			if (chain != null && !chain.isEmpty()) {
				Integer set_id = _set_ids.get(chain.get(0).getTransactionId());
				if (set_id != null)
					((PlaybackError) error).setMetricSetId(set_id);
			}
			// The error time is made relative to the result's start; for example, an error stamped
			// 1500 ms after the start is stored as 1500.
			error.setTime(error.getTime() - _result.getStartTime());
			_result.addError(error);
		}

		private final VirtualUser _user;
		private boolean _started;
	}

	/** Pauses a playing replay before its next page (or URL). */
	public void pause() {
		IVirtualUser user;
		synchronized (this) {
			if (_state != State.PLAYING && _state != State.THINKING)
				return;
			// The state is set before the user is told to pause, so UserListener.paused then finds
			// PAUSED and does not announce the pause a second time.
			_state = State.PAUSED;
			user = _virtual_user;
		}
		if (user instanceof VirtualUser)
			((VirtualUser) user).pause();
		for (ReplayerListener listener : _listeners)
			listener.replayPaused();
	}

	/**
	 * Ends the replay after the current request; the listeners hear replayStopped when the
	 * virtual user has ended.
	 */
	public void requestStop() {
		IVirtualUser user;
		synchronized (this) {
			if (_state == State.STOPPED)
				return;
			user = _virtual_user;
			// With no user (never started, or between runs) the state becomes stopped at once and
			// the listeners are told here; otherwise they wait for the user's stop event.
			if (user == null)
				_state = State.STOPPED;
		}
		if (user instanceof VirtualUser)
			((VirtualUser) user).requestStop();
		else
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
		// Factory listeners see a current testcase only while the replay is not stopped.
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
	/**
	 * Volatile so the state getters can read it without taking the lock; every change is made
	 * under the lock.
	 */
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
	/**
	 * Maps transaction ids to metric set ids for the current result, and is replaced with each new
	 * replay.
	 */
	private volatile Map<Integer, Integer> _set_ids = new HashMap<Integer, Integer>();
	/**
	 * The dataset state kept across replays, together with the repository it was built for; only
	 * createParameterProvider uses them, and it runs under play's lock.
	 */
	private ParameterSetProvider _parameter_sets;
	private Repository _parameter_repository;
}
