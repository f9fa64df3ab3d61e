/*
 * Runs virtual users for one engine: setUsers creates a UserListener per user and starts it at
 * once or through the shared STARTER thread, and stop ends them all. Each user's thread reports
 * pages, transactions and errors to its listener, which adds them through count and recordError to
 * the current EngineSample under this object's lock. takeSample swaps that sample for a fresh one,
 * so each sample holds what happened since the previous call. Users stay in _all after the ramp
 * lets go of them, so pause, resume, stop and sampling still reach them.
 */
package com.webperfcenter.trainer.server;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.webperfcenter.net.TransactionTimingInfo;
import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.ParameterProvider;
import com.webperfcenter.param.ParameterSetProvider;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.Error;

/**
 * An engine's part of a running load test: the virtual users it runs, each replaying its profile
 * entry's testcase pass after pass with its own dataset rows, and what they measured since the last
 * sample. The users are shared among the entries in turn; an entry's users start after its delay,
 * or at a random time within a minute when it says so; each user is limited to its entry's network speed.
 */
class EngineLoadTest {

	EngineLoadTest(LoadProfile profile, List<DataSet> datasets) {
		_profile = profile;
		// A null dataset list is taken as empty; the shared provider feeds one ParameterProvider
		// per user.
		_datasets = new ParameterSetProvider(datasets == null ? new ArrayList<DataSet>() : datasets, false);
		_partial_limit = profile.getMaxRecordedErrors();
		_full_limit = profile.getMaxRecordedErrorPages();
	}

	/**
	 * Starts users, or stops the newest ones after their current page, until as many as asked run
	 * (a user that ran all its passes keeps its place).
	 */
	synchronized void setUsers(int users) {
		List<LoadProfileEntry> entries = _profile.getEntries();
		// Entries are taken in turn: with two entries and _next_entry at 0, three users go to
		// entries 0, 1 and 0. No users are added while stopping or when the profile has no
		// entries.
		while (_slots.size() < users && !_stopping && !entries.isEmpty()) {
			int entry_index = _next_entry++ % entries.size();
			LoadProfileEntry entry = entries.get(entry_index);
			ITestcase testcase = entry.getITestcase();
			// A stepped testcase gets a browser-driven user, any other testcase a plain
			// VirtualUser.
			VirtualUser user = testcase instanceof SteppedTestcase ? new SteppedBrowserVirtualUser((SteppedTestcase) testcase) : new VirtualUser(testcase);
			user.setPasses(entry.getMaximumRepeats());
			user.setThinkTimeGenerator(entry.getThinkTimeGenerator());
			user.setParameterProvider(new ParameterProvider(_datasets));
			redirect(user, entry.getRedirectHost());
			user.getUserContext().getNetworkContext().setSpeed(entry.getSpeed());
			UserListener listener = new UserListener(user, entry_index);
			user.addVUEventListener(listener);
			_slots.add(listener);
			_all.add(listener);
			// A user created while paused is paused before it starts, so it waits like the others.
			if (_paused)
				user.pause();
			// The delay is the entry's delay plus, for random start, 0 to 59999 ms; 5000 plus a
			// drawn 20000 starts the user about 25 s later on the starter thread.
			long delay = entry.getDelayMs() + (entry.getStartMode() == LoadProfileEntry.StartMode.RANDOM ? RANDOM.nextInt(RANDOM_START_MILLIS) : 0);
			if (delay <= 0)
				user.start();
			else {
				_pending.add(listener);
				STARTER.schedule(new Runnable() {
					public void run() {
						startLater(listener);
					}
				}, delay, TimeUnit.MILLISECONDS);
			}
		}
		// Ramping down takes the newest slots first; those users stay in _all until they end.
		while (_slots.size() > users)
			_slots.remove(_slots.size() - 1).stopAfterPage();
	}

	/** Sends the user's requests to the entry's legacy redirect host ("host" or "host:port"), if it has one. */
	private static void redirect(VirtualUser user, String host) {
		if (host == null || host.trim().isEmpty())
			return;
		// The last colon splits off the port: "lb:8080" sends both HTTP and HTTPS to port 8080,
		// and plain "lb" to 80 and 443. A port that isn't a number makes parseInt throw
		// NumberFormatException out of setUsers.
		int colon = host.lastIndexOf(':');
		int port = colon < 0 ? -1 : Integer.parseInt(host.substring(colon + 1).trim());
		user.getUserContext().getNetworkContext().setHostRedirect(colon < 0 ? host.trim() : host.substring(0, colon).trim(), port < 0 ? 80 : port, port < 0 ? 443 : port);
	}

	/** Starts a user whose start was put off, unless it was stopped meanwhile. */
	private synchronized void startLater(UserListener listener) {
		// Runs on the starter thread; removing from _pending makes each user start at most once,
		// and a user ramped down or stopped during its delay is not started.
		if (_pending.remove(listener) && !_stopping && _slots.contains(listener))
			listener._user.start();
	}

	synchronized void pause() {
		_paused = true;
		for (UserListener listener : _all)
			listener._user.pause();
	}

	synchronized void resume() {
		_paused = false;
		for (UserListener listener : _all)
			listener._user.resume();
	}

	/**
	 * Ends the users, at once or after their current pages, and waits for them (those still running
	 * after the time given are stopped at once).
	 */
	void stop(boolean immediately, long wait_millis) throws InterruptedException {
		List<UserListener> users;
		synchronized (this) {
			// _stopping keeps setUsers and delayed starts from adding or starting users. The users
			// are copied so they are stopped and joined without holding the lock, which their
			// threads need for counting.
			_stopping = true;
			users = new ArrayList<UserListener>(_all);
		}
		for (UserListener listener : users)
			if (immediately)
				listener._user.stopNow();
			else {
				// A paused user is resumed first so it can reach the end of its page.
				listener._user.resume();
				listener.stopAfterPage();
			}
		// All joins share one deadline and each waits at least 1 ms: with 10000 ms and a first
		// user taking 7000, the rest together get about 3000. A user still running then is stopped
		// at once and given up to 5 s more.
		long deadline = System.currentTimeMillis() + wait_millis;
		for (UserListener listener : users)
			if (!listener._user.join(Math.max(1, deadline - System.currentTimeMillis()))) {
				listener._user.stopNow();
				listener._user.join(STOP_NOW_MILLIS);
			}
	}

	/** Users that still run, and users the ramp asked for (running or done with their passes). */
	synchronized int[] getUsers() {
		// Users waiting for a delayed start count as running, though not yet started.
		int running = _pending.size();
		for (UserListener listener : _all)
			if (listener._user.isRunning())
				running++;
		return new int[] { running, _slots.size() };
	}

	/** Forgets the errors recorded so far; a limit below 0 stays as it was. */
	synchronized void resetErrorLimiter(int full_limit, int partial_limit) {
		// resetErrorLimiter(-1, 20) zeroes both counts, keeps the full limit and sets the partial
		// limit to 20.
		_full_recorded = _partial_recorded = 0;
		if (full_limit >= 0)
			_full_limit = full_limit;
		if (partial_limit >= 0)
			_partial_limit = partial_limit;
	}

	/** What was measured since the last sample, with the users and this machine's load now. */
	synchronized EngineSample takeSample(String status, int capacity) {
		// The current sample is swapped out under the lock, so counts arriving after this call go
		// to the next sample.
		EngineSample sample = _sample;
		_sample = new EngineSample();
		sample._status = status;
		sample._capacity = capacity;
		sample._slots = _slots.size();
		// Running users are counted in total and per entry index.
		for (UserListener listener : _all)
			if (listener._user.isRunning()) {
				sample._users++;
				Integer users = sample._entry_users.get(listener._entry);
				sample._entry_users.put(listener._entry, users == null ? 1 : users + 1);
			}
		measureLoad(sample);
		return sample;
	}

	/** Puts this machine's CPU and memory load and this process's memory use in the sample. */
	static void measureLoad(EngineSample sample) {
		Runtime runtime = Runtime.getRuntime();
		// JVM heap in use as a percentage of its maximum.
		sample._vm_memory_pct = (runtime.totalMemory() - runtime.freeMemory()) * 100d / runtime.maxMemory();
		// System CPU and memory need the com.sun.management bean; without it those fields keep
		// their defaults.
		if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			// getCpuLoad returns a negative value when the load isn't available, which is clamped
			// to 0.
			sample._cpu_pct = Math.max(0, os.getCpuLoad() * 100);
			long total = os.getTotalMemorySize();
			sample._memory_pct = total <= 0 ? 0 : (total - os.getFreeMemorySize()) * 100d / total;
		}
	}

	/**
	 * Called from user threads; the lock keeps their updates to the shared sample apart from
	 * takeSample's swap.
	 */
	private synchronized void count(String key, long duration, boolean failed, long bytes) {
		EngineSample.Counter counter = _sample.getCounter(key);
		counter.add(duration, failed);
		counter._bytes += bytes;
	}

	private synchronized void recordError(String key, Error error) {
		boolean full = error instanceof PlaybackError && ((PlaybackError) error).hasDetailedPageInformation();
		// Errors with detailed page information and other errors have separate limits, and the
		// count rises even for a dropped error. A full limit of 2 keeps the first two full errors
		// since the last reset and drops the third.
		if (full ? _full_recorded++ >= _full_limit : _partial_recorded++ >= _partial_limit)
			return;
		_sample._errors.add(error);
		_sample._error_keys.add(key);
	}

	/** Follows one user: its pages, transactions, passes and errors. Called on the user's thread. */
	private class UserListener implements VUEventListener {

		UserListener(VirtualUser user, int entry) {
			_user = user;
			_entry = entry;
		}

		/** Stops the user after its current page (at once when it is between pages). */
		void stopAfterPage() {
			_stop_after_page = true;
			// Within a page, pageEnded asks for the stop once the page is over.
			if (!_in_page)
				_user.requestStop();
		}

		private String pageKey() {
			// Keys are "3" before the first page of a pass and "3/2" for page 2 of entry 3.
			return _page < 0 ? Integer.toString(_entry) : _entry + "/" + _page;
		}

		public void bcStarted() {
			// Each pass starts with no current page.
			_page = -1;
		}

		public void bcEnded(boolean complete) {
			if (complete)
				synchronized (EngineLoadTest.this) {
					_sample.getCounter(Integer.toString(_entry))._completions++;
				}
		}

		public void pageStarted(Object id) {
			// An Integer page id is taken as the page index; any other id advances the previous
			// index by one.
			_page = id instanceof Integer ? (Integer) id : _page + 1;
			_page_start = System.currentTimeMillis();
			_page_failed = false;
			// Transaction indexes restart with each page.
			_txn_index.clear();
			_in_page = true;
		}

		public void pageEnded(Object id, boolean complete) {
			_in_page = false;
			// Page time is counted under the entry and under the page key only for complete or
			// failed pages; a page cut short without failing is not counted.
			if (complete || _page_failed) {
				long duration = System.currentTimeMillis() - _page_start;
				count(Integer.toString(_entry), duration, _page_failed, 0);
				count(pageKey(), duration, _page_failed, 0);
			}
			if (_stop_after_page)
				_user.requestStop();
		}

		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
			// Indexing at request start numbers the transactions in the order they begin.
			index(txn);
		}

		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
			hit(txn, false);
		}

		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
			_page_failed = true;
			hit(txn, true);
		}

		/** A failed transaction is the last of the error's chain. */
		public void errorRecorded(Error error) {
			_page_failed = true;
			recordError(pageKey(), error);
			List<HttpTransaction> chain = error instanceof PlaybackError ? ((PlaybackError) error).getTransactionChain() : null;
			// The chain's last transaction is counted as failed only while a page runs, so it
			// lands under that page's key.
			if (chain != null && !chain.isEmpty() && _in_page)
				hit(chain.get(chain.size() - 1), true);
		}

		private int[] index(HttpTransaction txn) {
			int[] index = _txn_index.get(txn);
			// An unseen transaction gets the next index of this page; the identity map keeps equal
			// but distinct transactions apart.
			if (index == null)
				_txn_index.put(txn, index = new int[] { _txn_index.size(), 0 });
			return index;
		}

		/** Counts the transaction once, and its failure once. */
		private void hit(HttpTransaction txn, boolean failed) {
			int[] index = index(txn);
			// The key is entry/page/index, such as "3/2/5" for the sixth transaction of page 2 of
			// entry 3.
			String key = pageKey() + "/" + index[0];
			// State 0 is the first report, counted with its duration and response size. A
			// transaction that completes goes from 0 to 1 as a success; when an error's chain then
			// names it, one failure is added and the state becomes 2, so later failures add
			// nothing.
			if (index[1] == 0) {
				TransactionTimingInfo timing = txn.getMetrics();
				count(key, timing == null ? 0 : Math.max(0, timing.getDuration()), failed, timing == null ? 0 : timing.getResponseSize());
			} else if (failed && index[1] == 1)
				synchronized (EngineLoadTest.this) {
					_sample.getCounter(key)._failures++;
				}
			index[1] = failed ? 2 : Math.max(index[1], 1);
		}

		public void started() {
		}

		public void paused() {
		}

		public void stop() {
		}

		public void thinking(boolean thinking) {
		}

		public void loopStarted() {
		}

		public void loopEnded(boolean complete) {
		}

		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		}

		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		}

		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
		}

		public void connectionInitiated(ChannelConnectionHandler handler) {
		}

		public void connectionOpened(ChannelConnectionHandler handler) {
		}

		public void connectionClosed(ChannelConnectionHandler handler, Error error) {
		}

		final VirtualUser _user;
		final int _entry;
		private int _page = -1;
		private long _page_start;
		/**
		 * Volatile because stopAfterPage reads _in_page and sets _stop_after_page on the ramping
		 * thread while the user's thread updates them.
		 */
		private volatile boolean _page_failed;
		private volatile boolean _in_page;
		private volatile boolean _stop_after_page;
		/** Per transaction of the page: its index and whether it was counted (1) and failed (2). */
		private final Map<HttpTransaction, int[]> _txn_index = new IdentityHashMap<HttpTransaction, int[]>();
	}

	private static final long STOP_NOW_MILLIS = 5000;
	/** A user of an entry that starts at random starts within this time of being asked for. */
	private static final int RANDOM_START_MILLIS = 60000;
	private static final Random RANDOM = new Random();
	/**
	 * One shared daemon thread schedules the delayed starts of every engine load test and never
	 * keeps the JVM alive.
	 */
	private static final ScheduledExecutorService STARTER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "Virtual user starter");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final LoadProfile _profile;
	private final ParameterSetProvider _datasets;
	/** The users the ramp asked for, oldest first. */
	private final List<UserListener> _slots = new ArrayList<UserListener>();
	/**
	 * Every user created, including those ramped down or done; the list only grows.
	 */
	private final List<UserListener> _all = new ArrayList<UserListener>();
	/** Users whose start is put off (entry delay, random start). */
	private final List<UserListener> _pending = new ArrayList<UserListener>();
	/**
	 * Round-robin position over the profile entries, kept across setUsers calls.
	 */
	private int _next_entry;
	private boolean _paused;
	private boolean _stopping;
	private EngineSample _sample = new EngineSample();
	/**
	 * Error limits and the counts of errors seen since the last reset, for full and partial
	 * errors.
	 */
	private int _full_limit;
	private int _partial_limit;
	private int _full_recorded;
	private int _partial_recorded;
}
