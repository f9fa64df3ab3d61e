/*
 * Receives each CompositeEvent a composite sends to its registered listeners.
 */
package com.webperfcenter.model;

public interface iCompositeListener {

	void compositeEventOccurred(CompositeEvent event);
}
