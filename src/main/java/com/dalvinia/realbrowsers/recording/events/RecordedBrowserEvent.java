/*
 * Immutable record with public fields. Its id matches the recorded event id of the step made from
 * it, and target_element is null for goto steps.
 */
package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;

/** One thing the user did in the browser while recording, and the element it was done to. */
public class RecordedBrowserEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	public final int id;
	public final String type;
	public final RecordedElement target_element;

	public RecordedBrowserEvent(int id, String type, RecordedElement target_element) {
		this.id = id;
		this.type = type;
		this.target_element = target_element;
	}
}
