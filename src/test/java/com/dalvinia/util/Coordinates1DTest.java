/*
 * Checks that findConflicts returns the regions of a sorted list that overlap a span, with their
 * joined bounds, as a live view of that list.
 */
package com.dalvinia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class Coordinates1DTest {
	@Test
	void conflictsAreAViewOfTheSortedList() {
		List<SimpleRegion> regions = new ArrayList<SimpleRegion>(Arrays.asList(
				new SimpleRegion(0, 5), new SimpleRegion(10, 5), new SimpleRegion(20, 5), new SimpleRegion(30, 5)));
		// The span from 12 to 21 overlaps 10 to 14 and 20 to 24, so the conflict region runs from
		// offset 10 for 15 bytes.
		ConflictListRegion<SimpleRegion> conflicts = Coordinates1D.findConflicts(12, 10, regions);
		assertEquals(2, conflicts.getConflicts().size());
		assertEquals(10, conflicts.getOffset());
		assertEquals(15, conflicts.getLength());
		// Clearing the view removes those two regions from the list behind it.
		conflicts.getConflicts().clear();
		assertEquals(2, regions.size());
		// The span from 6 to 8 lies in the gap between the first two regions, so it has no
		// conflicts.
		assertEquals(0, Coordinates1D.findConflicts(6, 3, regions).getConflicts().size());
	}
}
