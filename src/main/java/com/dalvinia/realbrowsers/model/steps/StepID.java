/*
 * Wraps a random UUID string as the identity of a step. Ids compare by that string, so they stay
 * equal across serialized copies.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/** The identity of a step, kept through edits of the step and through saving. */
public final class StepID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _id;

	/**
	 * Package-private, so only code in the steps package makes new ids.
	 */
	StepID() {
		_id = UUID.randomUUID().toString();
	}

	/** @param steps steps, or anything that gives a step ({@link ToStep}) */
	public static Set<StepID> resolveAll(Collection<?> steps) {
		Set<StepID> ids = new LinkedHashSet<StepID>();
		// Each element is cast to ToStep, so any other type throws ClassCastException. The set
		// drops repeated ids and keeps the order in which they were first seen.
		for (Object step : steps)
			ids.add(((ToStep) step).toStep().toStepID());
		return ids;
	}

	@Override
	public boolean equals(Object other) {
		// Compares by text, not identity: a duplicated step has a new StepID object holding the
		// same text, and the two are equal.
		return other instanceof StepID && ((StepID) other)._id.equals(_id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public String toString() {
		return _id;
	}
}
