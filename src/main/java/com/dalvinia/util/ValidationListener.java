package com.dalvinia.util;

/**
 * Told whether the input of a source is valid.
 */
public interface ValidationListener {
	void validationFailed(Object source, String message);

	void validationSucceeded();
}
