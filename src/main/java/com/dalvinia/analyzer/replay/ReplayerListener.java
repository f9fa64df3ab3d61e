/*
 * Callbacks through which a replay reports its progress in order: one call while it can still be
 * prepared, then start, pause and stop events, think-time toggles and one call per completed page,
 * named by an opaque id.
 */
package com.dalvinia.analyzer.replay;

/**
 * Follows a {@link Replayer}: the start, pauses, think times, completed pages and end of a replay.
 */
public interface ReplayerListener {

	/** Called before the virtual user starts, while the replay can still be prepared. */
	void aboutToStartReplay();

	void replayStarted();

	void replayPaused();

	void replayStopped();

	/** Called when the virtual user starts (true) or ends (false) a think time. */
	void isThinking(boolean thinking);

	/** Called when the page with the given id completed. */
	void pageCompleted(Object id);
}
