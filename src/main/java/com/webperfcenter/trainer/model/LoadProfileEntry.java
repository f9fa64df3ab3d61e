/*
 * Pairs one testcase with the run settings of its virtual users: start mode, think time, network
 * speed, delay, redirect host and a repeat limit. The testcase is final, so pointing an entry at
 * another testcase means building a new entry with withTestcase, which LoadProfile.deepClone
 * relies on. Validation and duration estimates read the repeat limit and the recorded duration
 * from here.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.webperfcenter.trainer.model.replay.ThinkTimeGenerator;

/** One testcase of a load profile with the way its virtual users run it. */
public class LoadProfileEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** When each virtual user starts: at once, or at a random time within the first minute. */
	public enum StartMode {
		IMMEDIATE,
		RANDOM
	}

	public LoadProfileEntry(ITestcase testcase) {
		_testcase = testcase;
	}

	/** The same entry for another testcase (a copied profile keeps pointing at the repository's testcases). */
	LoadProfileEntry withTestcase(ITestcase testcase) {
		// Every setting field is copied here. A field that is not copied would be lost from each
		// entry of a deep-cloned profile.
		LoadProfileEntry entry = new LoadProfileEntry(testcase);
		entry._redirect_host = _redirect_host;
		entry._delay_ms = _delay_ms;
		entry._speed = _speed;
		entry._start_mode = _start_mode;
		entry._think_time = _think_time;
		entry._maximum_repeats = _maximum_repeats;
		return entry;
	}

	public ITestcase getITestcase() {
		return _testcase;
	}

	/** The HTTP testcase of the entry, or null for a browser testcase. */
	public HTTPTestCase getTestcase() {
		// This narrows the testcase type, so callers such as the licence check must test the
		// result for null.
		return _testcase instanceof HTTPTestCase ? (HTTPTestCase) _testcase : null;
	}

	public String getName() {
		return _testcase.getName();
	}

	/** The recorded length of the testcase in milliseconds (0 when not known). */
	long getTestcaseDuration() {
		HTTPTestCase testcase = getTestcase();
		// Browser testcases contribute 0. A profile of only browser testcases therefore has a
		// longest duration of 0, both in validation and in the run-to-completion estimate.
		return testcase == null ? 0 : testcase.getDuration();
	}

	/** The legacy host that the testcase's requests were sent to instead of the recorded one. */
	public String getRedirectHost() {
		return _redirect_host;
	}

	public void setRedirectHost(String host) {
		_redirect_host = host;
	}

	public int getDelayMs() {
		return _delay_ms;
	}

	public void setDelayMs(int delay) {
		_delay_ms = delay;
	}

	public NetworkSpeedSetting getSpeed() {
		return _speed;
	}

	public void setSpeed(NetworkSpeedSetting speed) {
		_speed = speed;
	}

	public StartMode getStartMode() {
		return _start_mode;
	}

	public void setStartMode(StartMode mode) {
		_start_mode = mode;
	}

	public ThinkTimeGenerator getThinkTimeGenerator() {
		return _think_time;
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator generator) {
		_think_time = generator;
	}

	/** How many times each user runs the testcase at most; 0 for no limit. */
	public int getMaximumRepeats() {
		return _maximum_repeats;
	}

	public void setMaximumRepeats(int repeats) {
		_maximum_repeats = repeats;
	}

	private final ITestcase _testcase;
	private String _redirect_host;
	private int _delay_ms;
	private NetworkSpeedSetting _speed;
	/**
	 * Entries start with the default think time generator, so the zero-think-time licence check
	 * always sees a generator even when none was chosen.
	 */
	private StartMode _start_mode = StartMode.IMMEDIATE;
	private ThinkTimeGenerator _think_time = ThinkTimeGenerator.getDefaultGenerator();
	/**
	 * This starts at 0, which validation treats as no limit and which adds 0 to the
	 * run-to-completion estimate.
	 */
	private int _maximum_repeats;
}
