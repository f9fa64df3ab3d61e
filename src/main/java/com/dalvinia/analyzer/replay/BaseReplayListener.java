/*
 * Lets a listener override only the replay notifications it needs; MultipleReplayController, for
 * example, overrides just replayStopped.
 */
package com.dalvinia.analyzer.replay;

/**
 * A {@link ReplayerListener} that ignores every notification; subclasses override those they need.
 */
public class BaseReplayListener implements ReplayerListener {

	public void aboutToStartReplay() {
	}

	public void replayStarted() {
	}

	public void replayPaused() {
	}

	public void replayStopped() {
	}

	public void isThinking(boolean thinking) {
	}

	public void pageCompleted(Object id) {
	}
}
