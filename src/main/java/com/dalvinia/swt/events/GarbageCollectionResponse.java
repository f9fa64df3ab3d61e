/*
 * A stateless shared instance that requests a JVM garbage collection through System.gc whenever it
 * is run, receives any SWT event, or sees a widget disposed, so it can be registered in all three
 * roles.
 */
package com.dalvinia.swt.events;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/** simple event listner to run the garbage collection */
public class GarbageCollectionResponse implements Runnable, Listener, DisposeListener {

	protected GarbageCollectionResponse() {}

	public void run() {
		System.gc();
	}

	// implement Listener
	@Override public void handleEvent(Event event) {
		run();
	}

	// implement DisposeListener
	@Override public void widgetDisposed(DisposeEvent evt) {
		run();
	}

	public static final GarbageCollectionResponse INSTANCE = new GarbageCollectionResponse();
}
