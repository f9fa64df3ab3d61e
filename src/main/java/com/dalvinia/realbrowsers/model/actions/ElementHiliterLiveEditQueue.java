/*
 * A single shared hand-off slot between the locator editor and the browser that outlines elements.
 * The editor posts with hiliteLocator, the browser side polls with takeLocator, and a newer
 * locator overwrites one that hasn't been read yet.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The locator being edited, waiting to be highlighted in the live browser. Only the latest one
 * waits; the browser being recorded takes it and outlines the element.
 */
public class ElementHiliterLiveEditQueue {

	private static final ElementHiliterLiveEditQueue INSTANCE = new ElementHiliterLiveEditQueue();

	/**
	 * Capacity one; ArrayBlockingQueue rejects null, so hiliteLocator(null) throws.
	 */
	private final BlockingQueue<ElementLocator> _queue = new ArrayBlockingQueue<ElementLocator>(1);

	private ElementHiliterLiveEditQueue() {
	}

	public static ElementHiliterLiveEditQueue getInstance() {
		return INSTANCE;
	}

	/** Queues the locator in place of any still waiting. */
	public synchronized void hiliteLocator(ElementLocator locator) {
		// Clearing first makes room, and since only this synchronized method inserts, the offer
		// always succeeds.
		_queue.clear();
		_queue.offer(locator);
	}

	/** @return the locator waiting, which no longer waits, or null */
	public ElementLocator takeLocator() {
		return _queue.poll();
	}
}
