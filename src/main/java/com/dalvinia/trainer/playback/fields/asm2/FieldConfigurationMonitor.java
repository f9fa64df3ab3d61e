/*
 * Keeps the progress of one assignment run in static fields shared by every caller: start() clears
 * the count and the last field and records the start time, and fieldExamined() is called once per
 * field to bump the count and remember that field. The public getters let the dialog poll these
 * values while the run goes on, and every read and update holds the class lock.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * How far the automatic field assignment has got: the number of fields examined since it started,
 * the last one and the time taken. Read by the monitor dialog while the assignment runs.
 */
public class FieldConfigurationMonitor {
	private FieldConfigurationMonitor() {
	}

	static synchronized void start() {
		_count = 0;
		_most_recent = null;
		_start = System.currentTimeMillis();
	}

	static synchronized void fieldExamined(FieldFacade field) {
		_count++;
		_most_recent = field;
	}

	public static synchronized int getFieldCount() {
		return _count;
	}

	/**
	 * The field examined last, or null before the first.
	 */
	public static synchronized FieldFacade getMostRecentFieldFacade() {
		return _most_recent;
	}

	/**
	 * Milliseconds since the assignment started.
	 */
	public static synchronized long getDuration() {
		// _start stays 0 until the first start(), so before any run this gives 0 rather than the
		// whole epoch time.
		return _start == 0 ? 0 : System.currentTimeMillis() - _start;
	}

	private static int _count;
	private static FieldFacade _most_recent;
	private static long _start;
}
