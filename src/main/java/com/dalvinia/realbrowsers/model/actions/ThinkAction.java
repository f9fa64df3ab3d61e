/*
 * A pause action holding one Duration, reached through the DURATION selector; it reads no
 * datasource, so it keeps the empty base getDatasources.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.Duration;
import com.dalvinia.util.modification_listeners.Selector;

/** Wait, as a user reading the page would. */
public class ThinkAction extends Action {

	private static final long serialVersionUID = 1L;

	public static final Selector<Step, Duration> DURATION = selector(ThinkAction.class, ThinkAction::getDuration, ThinkAction::setDuration);

	/**
	 * New actions wait one second.
	 */
	private Duration _duration = new Duration(1, Duration.Unit.SECONDS);

	public Duration getDuration() {
		return _duration;
	}

	public void setDuration(Duration duration) {
		_duration = duration;
	}
}
