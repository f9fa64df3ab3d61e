/*
 * Callback that takes a StateChangeEvent naming the source whose state changed.
 */
package com.webperfcenter.util;

public interface StateChangeListener {
	void stateChanged(StateChangeEvent event);
}
