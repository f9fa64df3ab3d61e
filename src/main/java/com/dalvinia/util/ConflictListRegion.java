/*
 * The result of Coordinates1D.findConflicts. It pairs the conflicting regions with the range that
 * spans them and the query.
 */
package com.dalvinia.util;

import java.util.List;

/**
 * The regions of a sorted list that conflict with a region, as a view of that list, together with
 * the region they cover with it.
 */
public class ConflictListRegion<T extends Region> implements Region {
	private final int _offset;
	private final int _length;
	private final List<T> _conflicts;

	/**
	 * Built by Coordinates1D.findConflicts; offset and length span the query and all conflicts, or
	 * just the query when there are none.
	 */
	ConflictListRegion(int offset, int length, List<T> conflicts) {
		_offset = offset;
		_length = length;
		_conflicts = conflicts;
	}

	/**
	 * @return the conflicting regions, in order, as a view of the list they were found in: removing
	 *         from it removes from that list.
	 */
	public List<T> getConflicts() {
		return _conflicts;
	}

	@Override
	public int getOffset() {
		return _offset;
	}

	@Override
	public int getLength() {
		return _length;
	}
}
