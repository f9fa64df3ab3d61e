/*
 * Base of the settings that decide when a load test ends; subclasses give the expected duration
 * for a profile and inherit a shallow field copy through clone.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;

import com.dalvinia.util.Duration;

/** When a load test ends. */
public abstract class TestDurationConfiguration implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/** How long the test is expected to run with the profile (which may be null when not needed). */
	public abstract Duration getEstimatedDuration(LoadProfile profile);

	@Override
	public Object clone() {
		// The class is Cloneable, so super.clone cannot throw here; the catch only turns the
		// checked exception into an unchecked one.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
