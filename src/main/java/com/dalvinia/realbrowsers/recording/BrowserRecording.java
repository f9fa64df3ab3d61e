/*
 * Maps event ids to events, keeping insertion order. Adding an event whose id is already present
 * replaces the old event but keeps its original position. getEvent gives null for an unknown id.
 */
package com.dalvinia.realbrowsers.recording;

import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The browser events recorded for a testcase, by id; the steps name the event they came from. */
public class BrowserRecording implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Integer, RecordedBrowserEvent> _events = new LinkedHashMap<Integer, RecordedBrowserEvent>();

	public void addEvent(RecordedBrowserEvent event) {
		_events.put(Integer.valueOf(event.id), event);
	}

	/** @return the event with the id, or null */
	public RecordedBrowserEvent getEvent(Integer id) {
		return _events.get(id);
	}
}
