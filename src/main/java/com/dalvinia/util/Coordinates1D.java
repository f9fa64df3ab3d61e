/*
 * Tests whether two ranges on a line conflict, and finds the regions of a sorted list that
 * conflict with a range. It treats a range as half-open, [offset, offset + length), and has
 * special cases for zero length.
 */
package com.dalvinia.util;

import java.util.List;

/**
 * Overlaps of ranges on a line. A range of length zero is an insertion point: it conflicts with a
 * range that holds it, ends included, and another insertion point conflicts with it only at the
 * same offset; a range conflicts with an insertion point strictly inside it.
 */
public class Coordinates1D {
	private Coordinates1D() {
	}

	/**
	 * @return whether the range (offset, length) conflicts with the query range.
	 */
	public static boolean doRangesOverlap(int offset, int length, int query_offset, int query_length) {
		int end = offset + length;
		int query_end = query_offset + query_length;
		if (length == 0 && query_length == 0)
			return offset == query_offset;
		if (length == 0)
			return offset >= query_offset && offset <= query_end;
		if (query_length == 0)
			return query_offset > offset && query_offset < end;
		// Ranges that only touch don't conflict: (0, 5) and (5, 3) give 0 < 8 but not 5 > 5.
		return offset < query_end && end > query_offset;
	}

	/**
	 * @param regions regions sorted by offset, not overlapping each other.
	 * @return the regions that conflict with the range, as a view of the list, and the range
	 *         covering them and the given range.
	 */
	public static <T extends Region> ConflictListRegion<T> findConflicts(int offset, int length, List<T> regions) {
		// Because the regions are sorted and don't overlap, the conflicts form one run from first
		// to last, which subList can return.
		int first = -1, last = -1;
		for (int i = 0; i < regions.size(); i++) {
			Region r = regions.get(i);
			if (doRangesOverlap(r.getOffset(), r.getLength(), offset, length)) {
				if (first < 0)
					first = i;
				last = i;
			}
		}
		if (first < 0)
			return new ConflictListRegion<T>(offset, length, regions.subList(0, 0));
		// For query (4, 2) and regions (0, 5) and (5, 3), both conflict, so the range spans from 0
		// to max(6, 8) = 8, which is (0, 8).
		int start = Math.min(offset, regions.get(first).getOffset());
		Region end_region = regions.get(last);
		int end = Math.max(offset + length, end_region.getOffset() + end_region.getLength());
		return new ConflictListRegion<T>(start, end - start, regions.subList(first, last + 1));
	}
}
