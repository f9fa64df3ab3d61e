package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The locator being edited, waiting to be highlighted in the live browser. Only the latest one
 * waits; the browser that takes it and highlights the element comes with the browser driver.
 */
public class ElementHiliterLiveEditQueue {

	private static final ElementHiliterLiveEditQueue INSTANCE = new ElementHiliterLiveEditQueue();

	private final BlockingQueue<ElementLocator> _queue = new ArrayBlockingQueue<ElementLocator>(1);

	private ElementHiliterLiveEditQueue() {
	}

	public static ElementHiliterLiveEditQueue getInstance() {
		return INSTANCE;
	}

	/** Queues the locator in place of any still waiting. */
	public synchronized void hiliteLocator(ElementLocator locator) {
		_queue.clear();
		_queue.offer(locator);
	}
}
