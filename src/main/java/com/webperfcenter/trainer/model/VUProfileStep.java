/*
 * Holds a stepped virtual-user ramp as plain mutable fields: a starting count, a step added each
 * period over the increase duration, and an optional cap, each step and cap switched by its own
 * flag. Nothing is computed here. Flags and values are stored separately, so turning a flag off
 * keeps its value for when it is turned back on.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.util.Duration;

/**
 * Start with some users, and, when increasing is on, add users every period for the increase
 * duration; when the limit is on, never more than the limit. The increase and limit values are
 * kept while switched off.
 */
public class VUProfileStep extends VUProfile {

	private static final long serialVersionUID = 1L;

	public VUProfileStep() {
		// Defaults: 10 users at start, 10 added per step, a cap of 100, and both the period and
		// the increase duration one minute (60000 ms); increasing and the limit both start
		// switched off.
		this(DEFAULT_START_USERS, DEFAULT_INCREASE_USERS, Duration.millisecondsToDuration(DEFAULT_PERIOD_MILLIS), Duration.millisecondsToDuration(DEFAULT_PERIOD_MILLIS), DEFAULT_LIMIT_USERS, false, false);
	}

	public VUProfileStep(int start_users, int increase_users, Duration increase_period, Duration increase_duration, int limit_users, boolean increase_active, boolean limit_active) {
		_start_users = start_users;
		_increase_users = increase_users;
		_increase_period = increase_period;
		_increase_duration = increase_duration;
		_limit_users = limit_users;
		_increase_active = increase_active;
		_limit_active = limit_active;
	}

	public int getStartUsers() {
		return _start_users;
	}

	/**
	 * No setter checks its value: negative or zero counts and null durations are stored as given.
	 */
	public void setStartUsers(int users) {
		_start_users = users;
	}

	/**
	 * Returns the stored step size whether or not increasing is active; getIncreaseActive tells
	 * whether it applies.
	 */
	public int getSavedIncreaseUsers() {
		return _increase_users;
	}

	public void setIncreaseUsers(int users) {
		_increase_users = users;
	}

	public Duration getIncreasePeriod() {
		return _increase_period;
	}

	public void setIncreasePeriod(Duration period) {
		_increase_period = period;
	}

	public Duration getIncreaseDuration() {
		return _increase_duration;
	}

	public void setIncreaseDuration(Duration duration) {
		_increase_duration = duration;
	}

	/**
	 * Returns the stored cap even while the limit is off; getLimitActive tells whether it applies.
	 */
	public int getSavedLimitUsers() {
		return _limit_users;
	}

	public void setLimitUsers(int users) {
		_limit_users = users;
	}

	public boolean getIncreaseActive() {
		return _increase_active;
	}

	public void setIncreaseActive(boolean active) {
		_increase_active = active;
	}

	public boolean getLimitActive() {
		return _limit_active;
	}

	public void setLimitActive(boolean active) {
		_limit_active = active;
	}

	private static final int DEFAULT_START_USERS = 10;
	private static final int DEFAULT_INCREASE_USERS = 10;
	private static final int DEFAULT_LIMIT_USERS = 100;
	private static final long DEFAULT_PERIOD_MILLIS = 60000L;

	private int _start_users;
	private int _increase_users;
	private Duration _increase_period;
	private Duration _increase_duration;
	private int _limit_users;
	private boolean _increase_active;
	private boolean _limit_active;
}
