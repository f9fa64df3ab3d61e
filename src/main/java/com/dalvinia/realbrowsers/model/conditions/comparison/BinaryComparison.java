/*
 * Defines a test between two texts and the translatable text that describes it, in normal or
 * negated form.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import java.io.Serializable;

/** A comparison of two texts. */
public interface BinaryComparison extends Serializable {

	boolean compare(String left, String right);

	/** @return the template of the comparison's text, or of its negation */
	String getTranslatableString(boolean inverted);
}
