/*
 * Carries one engine's measurements for one sample period from the engine to the controller, and
 * is serializable so it can cross RMI. The engine fills the load fields and looks up Counters with
 * getCounter, creating each on first use, then adds single timings or whole other counters to
 * them. A controller can merge samples of several engines or periods through Counter.add(Counter).
 * The maps and lists are final but mutable, and the shown code never synchronizes them.
 */
package com.webperfcenter.trainer.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.webperfcenter.util.Error;

/**
 * What an engine measured in one sample period of a load test, as it hands it to the controller:
 * its users, capacity and load, the errors recorded, and the counts and durations since the last
 * sample, keyed by profile entry ("entry"), page ("entry/page") and transaction
 * ("entry/page/transaction"), all zero-based indexes.
 */
public class EngineSample implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Counts and durations (milliseconds) of one entry, page or transaction. */
	public static class Counter implements Serializable {

		private static final long serialVersionUID = 1L;

		/** Adds one page or transaction that took the time given. */
		public void add(long duration, boolean failed) {
			_count++;
			if (failed)
				_failures++;
			_total += duration;
			// _min is -1 until the first duration arrives, so that first duration replaces it
			// rather than competing with -1: adding 120 then 80 leaves 120, then 80.
			_min = _min < 0 ? duration : Math.min(_min, duration);
			_max = Math.max(_max, duration);
		}

		/** Adds the counts of another period or engine. */
		public void add(Counter other) {
			_count += other._count;
			_failures += other._failures;
			_completions += other._completions;
			_total += other._total;
			_bytes += other._bytes;
			// A counter with nothing recorded still has _min -1, and skipping it keeps that -1
			// from becoming the merged minimum.
			if (other._min >= 0)
				_min = _min < 0 ? other._min : Math.min(_min, other._min);
			// _max starts at 0, so merging an empty counter leaves the maximum unchanged.
			_max = Math.max(_max, other._max);
		}

		/** The average duration, or null when nothing was counted. */
		public Long getAverage() {
			// Integer division truncates: a total of 251 over 2 counts gives 125.
			return _count == 0 ? null : _total / _count;
		}

		/** Pages or transactions completed (failed ones included). */
		public long _count;
		public long _failures;
		/** Passes through the testcase completed (entries only). */
		public long _completions;
		public long _total;
		/** Response bytes received. */
		public long _bytes;
		/**
		 * -1 marks "no duration yet"; add keeps this rule.
		 */
		public long _min = -1;
		public long _max;
	}

	/** The counter of the key, made when there is none yet. */
	public Counter getCounter(String key) {
		Counter counter = _counters.get(key);
		if (counter == null)
			_counters.put(key, counter = new Counter());
		return counter;
	}

	public String _status;
	/** Virtual users running at the end of the period. */
	public int _users;
	/** Users the ramp asked for that are running or finished their passes. */
	public int _slots;
	public int _capacity;
	public double _cpu_pct;
	public double _memory_pct;
	public double _vm_memory_pct;
	/** Running users of each profile entry. */
	public final Map<Integer, Integer> _entry_users = new HashMap<Integer, Integer>();
	public final Map<String, Counter> _counters = new HashMap<String, Counter>();
	/** The errors recorded, with the key of the page (or entry) each happened in. */
	public final List<Error> _errors = new ArrayList<Error>();
	public final List<String> _error_keys = new ArrayList<String>();
}
