/*
 * Carries only its source, the object whose state changed, to a StateChangeListener.
 */
package com.webperfcenter.util;

import java.util.EventObject;

/**
 * Tells that the state of its source changed.
 */
public class StateChangeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public StateChangeEvent(Object source) {
		super(source);
	}
}
