/*
 * A read-mostly view of a virtual user for monitors and displays: its test case, state, thread and
 * think status, plus listener registration. VirtualUser implements it.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

/**
 * A virtual user that replays a test case.
 */
public interface IVirtualUser {
	ITestcase getTestCase();

	/**
	 * The user's variables and dataset rows.
	 */
	UserState getUserState();

	/**
	 * The user's network settings.
	 */
	UserContext getUserContext();

	/**
	 * The thread the user runs in, or null before it starts.
	 */
	Thread getThread();

	/**
	 * Add listeners before start to see every event from started() on.
	 */
	void addVUEventListener(VUEventListener listener);

	void removeVUEventListener(VUEventListener listener);

	/**
	 * Whether the user waits out a think time now.
	 */
	boolean isThinking();

	/**
	 * When the think time ends, in milliseconds since 1970.
	 */
	long getThinkWakeupTime();

	/**
	 * What the user is doing now, for display.
	 */
	String getCurrentStepDescription();
}
