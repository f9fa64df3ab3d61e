/*
 * Checks the three binary comparisons of ComparisonCondition directly through holds, with null
 * data sources because only the two values passed take part.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComparisonConditionTest {

	@Test
	void comparisonsAndTheirInversion() {
		ComparisonCondition equal = new ComparisonCondition(BinaryComparisons.EQUAL, null, null);
		assertTrue(equal.holds("Welcome", "Welcome"));
		assertFalse(equal.holds("Welcome", "welcome"));
		// Inversion negates the result, so values that differ in case now hold.
		equal.setInverted(true);
		assertTrue(equal.holds("Welcome", "welcome"));

		ComparisonCondition contains = new ComparisonCondition(BinaryComparisons.CONTAINS, null, null);
		assertTrue(contains.holds("Welcome back, Ann", "back"));
		// CONTAINS looks for the second value inside the first, so swapping them fails.
		assertFalse(contains.holds("back", "Welcome back"));

		ComparisonCondition regex = new ComparisonCondition(BinaryComparisons.MATCHES_REGEX, null, null);
		// MATCHES_REGEX finds the pattern anywhere in the first value, since the whole text does
		// not match #\d+.
		assertTrue(regex.holds("Order #4711 placed", "#\\d+"));
		assertFalse(regex.holds("Order placed", "#\\d+"));
	}
}
