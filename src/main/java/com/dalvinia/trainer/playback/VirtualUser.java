/*
 * Runs a replay thread and the controls around it. start() launches run(), which loops over
 * passes; for each it makes a PassResult and BCState and hands over to runPass(). Pause, resume
 * and stop calls from other threads set volatile flags and notifyAll on the user's monitor; they
 * take effect where the user's thread waits, in checkpoint() and think(). Errors are kept both for
 * the whole user and for the current pass, and every event goes through fire(). The HTTP session
 * field is owned by HttpTestcasePass and closed when the thread ends.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.Error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A virtual user: it runs in its own thread through its test case, pass after pass, as its
 * settings say, and tells its listeners what it does. One pass of an HTTP test case walks the
 * pages in order and sends each transaction's request ({@link HttpTestcasePass}); a subclass
 * replays other test cases by overriding {@link #runPass(int)}.
 * <p>
 * Listeners are called on the user's thread. Pause, resume and stop may be called from any thread.
 */
public class VirtualUser implements IVirtualUser {
	/**
	 * Leaves the test case null, for subclasses that supply their own runPass; the default runPass
	 * records an error for it.
	 */
	protected VirtualUser() {
		this(null);
	}

	/**
	 * A user that replays the given test case.
	 */
	public VirtualUser(ITestcase testcase) {
		_testcase = testcase;
	}

	@Override
	public ITestcase getTestCase() {
		return _testcase;
	}

	@Override
	public UserState getUserState() {
		return _user_state;
	}

	@Override
	public UserContext getUserContext() {
		return _user_context;
	}

	@Override
	public Thread getThread() {
		return _thread;
	}

	@Override
	public void addVUEventListener(VUEventListener listener) {
		_listeners.add(listener);
	}

	@Override
	public void removeVUEventListener(VUEventListener listener) {
		_listeners.remove(listener);
	}

	@Override
	public boolean isThinking() {
		// Compares with the clock, so it turns false by itself once the wait is over; think() also
		// resets the time to 0.
		return _think_wakeup_time > System.currentTimeMillis();
	}

	@Override
	public long getThinkWakeupTime() {
		return _think_wakeup_time;
	}

	@Override
	public String getCurrentStepDescription() {
		// Reads the volatile field once, so a page change on the user's thread can't make it null
		// between check and use.
		WebPage page = _current_page;
		return page == null ? "" : String.valueOf(page);
	}

	/**
	 * The page the user replays now, or null.
	 */
	public WebPage getCurrentTestcaseStep() {
		return _current_page;
	}

	/**
	 * The progress of the current business case.
	 */
	public BCState getBCState() {
		return _bc_state;
	}

	/**
	 * The progress through the current page of a business case.
	 */
	public static class BCState {
		/**
		 * Each pass gets a new BCState; setCurrentPage zeroes the count, and urlCompleted raises
		 * it once per transaction done or failed.
		 */
		public int getCompletedUrlCount() {
			return _completed_urls;
		}

		private int _completed_urls;
	}

	// ====== settings, made before start()

	/**
	 * SINGLE_PAGE pauses after each page, SINGLE_URL after each transaction; the other modes run on.
	 */
	public void setPlayMode(PlayMode mode) {
		_play_mode = mode;
	}

	public PlayMode getPlayMode() {
		return _play_mode;
	}

	/**
	 * Decides the think time before each page from the recorded one; null waits none.
	 */
	public void setThinkTimeGenerator(ThinkTimeGenerator generator) {
		_think_time_generator = generator;
	}

	/**
	 * The dataset values the user's requests take.
	 */
	public void setParameterProvider(ParameterProvider provider) {
		_user_state.setParameterProvider(provider);
	}

	/**
	 * How many passes through the test case to run; 0 runs until stopped. One by default.
	 */
	public void setPasses(int passes) {
		// Any value other than 1, 0 included, also makes HttpTestcasePass repeat the
		// restart-to-run-to loop.
		_passes = passes;
	}

	// ====== lifecycle

	/**
	 * Starts the user's thread. It fires started(), then for each pass bcStarted(), the pass's
	 * events and bcEnded(complete), and at the end stop().
	 */
	public synchronized void start() {
		// A user runs only once: _thread is never cleared, so a second start() throws even after
		// the thread has ended.
		if (_thread != null)
			throw new IllegalStateException("virtual user already started");
		_thread = new Thread(this::run, "Virtual user " + (_testcase == null ? "" : _testcase.getName()));
		// The thread is a daemon, so a running user doesn't keep the JVM alive.
		_thread.setDaemon(true);
		_thread.start();
	}

	/**
	 * Pauses before the next page (or transaction); paused() is fired when the user stops there.
	 */
	public synchronized void pause() {
		_pause_requested = true;
		// notifyAll wakes a thread waiting in checkpoint or think; a pause doesn't cut a think
		// short, which runs to its own end.
		notifyAll();
	}

	/**
	 * Goes on after a pause; started() is fired again.
	 */
	public synchronized void resume() {
		_pause_requested = false;
		notifyAll();
	}

	/**
	 * Ends the replay once the request in flight is complete.
	 */
	public synchronized void requestStop() {
		_stop_requested = true;
		notifyAll();
	}

	/**
	 * Ends the replay now: the connections are closed, which fails the transaction in flight.
	 */
	public void stopNow() {
		requestStop();
		// The interrupt wakes a wait in checkpoint or think at once; it isn't sent to the calling
		// thread, so a listener on the user's thread can stop the user.
		closeConnections();
		Thread thread = _thread;
		if (thread != null && thread != Thread.currentThread())
			thread.interrupt();
	}

	/**
	 * Waits for the user's thread to end.
	 * @return true when it ended within the time
	 */
	public boolean join(long millis) throws InterruptedException {
		Thread thread = _thread;
		if (thread == null)
			return true;
		// join(0) waits without limit, as Thread.join does, and then returns true.
		thread.join(millis);
		return !thread.isAlive();
	}

	public boolean isRunning() {
		Thread thread = _thread;
		return thread != null && thread.isAlive();
	}

	/** True while the user waits in a pause. */
	public boolean isPaused() {
		return _paused;
	}

	public boolean isStopRequested() {
		return _stop_requested;
	}

	// ====== what the passes produced

	/**
	 * The last pass run (or running: it is made before bcStarted), or null before the first.
	 */
	public PassResult getLastPass() {
		return _last_pass;
	}

	/**
	 * The passes completed or stopped so far.
	 */
	public int getPassCount() {
		return _pass_count;
	}

	/**
	 * All errors recorded, over all passes.
	 */
	public List<Error> getErrors() {
		return Collections.unmodifiableList(_errors);
	}

	/**
	 * What one pass through the test case produced.
	 */
	public static class PassResult {
		public PassResult(int number, HTTPTestCase testcase) {
			_number = number;
			_testcase = testcase;
			_start_time = System.currentTimeMillis();
		}

		/** 0 for the first pass. */
		public int getNumber() {
			return _number;
		}

		/**
		 * The test case as replayed in this pass: the pages with the transactions sent, each with
		 * its request, response, timings (getMetrics()) and error (getError()); null when the
		 * test case is not an HTTP one.
		 */
		public HTTPTestCase getTestcase() {
			return _testcase;
		}

		/** The transactions sent, in order. */
		public synchronized List<HttpTransaction> getTransactions() {
			// Copies under the lock, because the user's thread adds entries while others read.
			return new ArrayList<HttpTransaction>(_transactions);
		}

		/** The errors of the pass. */
		public synchronized List<Error> getErrors() {
			return new ArrayList<Error>(_errors);
		}

		public long getStartTime() {
			return _start_time;
		}

		/** 0 while the pass runs. */
		public long getEndTime() {
			return _end_time;
		}

		public long getDuration() {
			// Started at 1000 and ended at 4500 gives 3500.
			return _end_time == 0 ? 0 : _end_time - _start_time;
		}

		/** True when the pass reached the end of the test case. */
		public boolean isComplete() {
			return _complete;
		}

		public synchronized void addTransaction(HttpTransaction txn) {
			_transactions.add(txn);
		}

		synchronized void addError(Error error) {
			_errors.add(error);
		}

		void end(boolean complete) {
			// _complete is written before the volatile end time, so a reader that sees a nonzero
			// end time also sees the right flag.
			_complete = complete;
			_end_time = System.currentTimeMillis();
		}

		private final int _number;
		private final HTTPTestCase _testcase;
		private final List<HttpTransaction> _transactions = new ArrayList<HttpTransaction>();
		private final List<Error> _errors = new ArrayList<Error>();
		private final long _start_time;
		private volatile long _end_time;
		private volatile boolean _complete;
	}

	// ====== the user's thread

	private void run() {
		fire(l -> l.started());
		try {
			// With _passes at 0 the loop runs until a stop or an incomplete pass; otherwise it
			// runs at most _passes times.
			for (int pass = 0; _passes == 0 || pass < _passes; pass++) {
				if (!checkpoint())
					break;
				// The replay test case is a new, empty one with the same name, filled by the pass;
				// non-HTTP test cases get null.
				_last_pass = new PassResult(pass, _testcase instanceof HTTPTestCase ? new HTTPTestCase(_testcase.getName()) : null);
				_bc_state = new BCState();
				fire(l -> l.bcStarted());
				boolean complete = false;
				try {
					// An InterruptedException inside the pass only marks it incomplete; a
					// RuntimeException is logged and recorded, which also leaves it incomplete.
					// Either way the user stops after bcEnded.
					complete = runPass(pass);
				} catch (InterruptedException e) {
					complete = false;
				} catch (RuntimeException e) {
					Debug.log.out("VirtualUser.run() - pass " + pass + " failed", e);
					recordError(new PlaybackError(String.valueOf(e.getMessage()), e.toString(), e, null, null));
				}
				// A local copy gives the lambda an effectively final value.
				PassResult done = _last_pass;
				done.end(complete);
				// Counted before bcEnded, so listeners already see the finished pass in
				// getPassCount.
				_pass_count++;
				fire(l -> l.bcEnded(done.isComplete()));
				if (!complete)
					break;
			}
		} catch (InterruptedException e) {
			// stopped at once
		} finally {
			// However the thread ends, the page is cleared, the connections are closed and stop()
			// is fired, in that order.
			_current_page = null;
			closeConnections();
			fire(l -> l.stop());
		}
	}

	/**
	 * One pass through the test case. The default walks an HTTP test case page by page.
	 * Implementations call {@link #checkpoint()} before each step, {@link #think(long)} for think
	 * times and fire the page and transaction events.
	 * @return true when the pass reached the end of the test case, false when it was stopped
	 */
	protected boolean runPass(int pass) throws InterruptedException {
		// The exception is caught by run(), which records it as an error of the pass.
		if (!(_testcase instanceof HTTPTestCase))
			throw new IllegalStateException(_testcase + " is not an HTTP test case");
		return new HttpTestcasePass(this, (HTTPTestCase) _testcase, _last_pass).run();
	}

	/**
	 * Waits while the user is paused.
	 * @return false when the user must stop
	 */
	protected final boolean checkpoint() throws InterruptedException {
		boolean was_paused = false;
		// paused() is fired outside the monitor, so listener code doesn't hold the lock that
		// pause, resume and requestStop need.
		if (_pause_requested && !_stop_requested) {
			_paused = was_paused = true;
			fire(l -> l.paused());
		}
		synchronized (this) {
			// A loop, not a single wait: a notifyAll from pause, or a spurious wake-up, must
			// recheck, and a stop always ends the wait.
			while (_pause_requested && !_stop_requested)
				wait();
			_paused = false;
		}
		// started() marks a resume only when this call actually paused; a stop during the pause
		// fires nothing here.
		if (was_paused && !_stop_requested)
			fire(l -> l.started());
		return !_stop_requested;
	}

	/**
	 * Pauses at the next {@link #checkpoint()} as the play mode asks after a step: SINGLE_PAGE
	 * after a page, SINGLE_URL after a transaction.
	 */
	protected void stepDone(boolean page) {
		// SINGLE_URL pauses after pages as well as after transactions.
		if (_play_mode == PlayMode.SINGLE_URL || (page && _play_mode == PlayMode.SINGLE_PAGE))
			pause();
	}

	/**
	 * Waits out the think time the generator makes of the recorded one, firing thinking(true)
	 * and thinking(false). A stop ends the wait.
	 */
	protected final void think(long recorded_millis) throws InterruptedException {
		ThinkTimeGenerator generator = _think_time_generator;
		// Negative recorded times count as 0; with no generator, or a result of 0 or less, it
		// returns at once without events.
		long millis = generator == null ? 0 : generator.getThinkTime(Math.max(0, recorded_millis));
		if (millis <= 0)
			return;
		_think_wakeup_time = System.currentTimeMillis() + millis;
		fire(l -> l.thinking(true));
		try {
			synchronized (this) {
				long left;
				// Each wait is recomputed from the clock, so wake-ups from pause or spurious ones
				// don't cut it short; a stop ends it, and the next checkpoint ends the pass.
				while (!_stop_requested && (left = _think_wakeup_time - System.currentTimeMillis()) > 0)
					wait(left);
			}
		} finally {
			// Runs in finally, so an interrupt during the wait still resets the time and fires
			// thinking(false).
			_think_wakeup_time = 0;
			fire(l -> l.thinking(false));
		}
	}

	/**
	 * Records an error of the current pass and fires errorRecorded.
	 */
	protected void recordError(Error error) {
		// Added to the user's list even before the first pass, when _last_pass is still null.
		_errors.add(error);
		PassResult pass = _last_pass;
		if (pass != null)
			pass.addError(error);
		fire(l -> l.errorRecorded(error));
	}

	/** Sets the page being replayed (what getCurrentTestcaseStep() returns). */
	protected void setCurrentPage(WebPage page) {
		_current_page = page;
		_bc_state._completed_urls = 0;
	}

	/** Counts a transaction of the current page as done. */
	protected void urlCompleted() {
		_bc_state._completed_urls++;
	}

	/** Closes the connections the user holds; the HTTP pass's are closed here. */
	protected void closeConnections() {
		HttpTestcasePass.closeConnections(this);
	}

	public interface Event {
		void fire(VUEventListener listener);
	}

	/**
	 * Tells every listener; a listener that throws is logged and the others are still told.
	 */
	protected void fire(Event event) {
		// CopyOnWriteArrayList lets listeners add or remove themselves while being told; the loop
		// sees the list as it was when it began.
		for (VUEventListener listener : _listeners)
			try {
				event.fire(listener);
			} catch (RuntimeException e) {
				Debug.log.out("VirtualUser - listener " + listener + " failed", e);
			}
	}

	/** Fires pageStarted(id). */
	protected void firePageStarted(Object id) {
		fire(l -> l.pageStarted(id));
	}

	/** Fires pageEnded(id, complete). */
	protected void firePageEnded(Object id, boolean complete) {
		fire(l -> l.pageEnded(id, complete));
	}

	/** Fires the transaction events (see {@link VUEventListener}). */
	protected void fireTransactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
		fire(l -> l.transactionFailure(txn, handler, error));
	}

	private final ITestcase _testcase;
	/**
	 * One UserState per user, kept across passes; HttpTestcasePass clears its variables between
	 * passes unless told to keep them.
	 */
	private final UserState _user_state = new UserState();
	/**
	 * Each user gets its own NetworkContext, which its HTTP connection pool is built with.
	 */
	private final UserContext _user_context = new UserContext(new NetworkContext());
	private final List<VUEventListener> _listeners = new CopyOnWriteArrayList<VUEventListener>();
	private final List<Error> _errors = new CopyOnWriteArrayList<Error>();
	private volatile Thread _thread;
	private volatile long _think_wakeup_time;
	private volatile WebPage _current_page;
	private volatile BCState _bc_state = new BCState();
	private volatile PlayMode _play_mode = PlayMode.DEFAULT_MODE_REPLAY_NONINTERACTIVE;
	private volatile ThinkTimeGenerator _think_time_generator;
	/** Read by {@link HttpTestcasePass}: a user of several passes repeats the testcase's loop. */
	volatile int _passes = 1;
	/**
	 * These flags are written by control calls from any thread and read by the user's thread,
	 * partly outside the monitor, hence volatile.
	 */
	private volatile boolean _pause_requested;
	private volatile boolean _paused;
	private volatile boolean _stop_requested;
	private volatile PassResult _last_pass;
	private volatile int _pass_count;
	/** The HTTP connections of the user, kept by {@link HttpTestcasePass} between passes. */
	volatile HttpTestcasePass.Session _connections;
}
