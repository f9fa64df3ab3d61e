package com.dalvinia.swt.events;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** simple event listener which disposes the widget that received the event.
 *	singleton because it has no state...
 */
public class SourceDisposer implements Listener {

	// implement Listener
	@Override public void handleEvent(Event event) {
		// Disposes whichever widget it is registered on, for any event type; shared because it
		// holds no state.
		event.widget.dispose();
	}

	public static final SourceDisposer INSTANCE = new SourceDisposer();
}
