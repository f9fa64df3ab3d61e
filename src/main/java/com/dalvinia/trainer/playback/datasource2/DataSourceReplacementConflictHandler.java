/*
 * Policies for placing a new source over a byte range that already holds replaced regions.
 * canResolve decides either from the range and its overlaps or from a conflict exception. The
 * short description is looked up in the text resources by the constant's name.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.Region;
import com.webperfcenter.util.TextFactory;

import java.util.List;

/**
 * What to do when a region to replace overlaps regions already replaced.
 */
public enum DataSourceReplacementConflictHandler {
	/** Replace only when nothing overlaps. */
	NEVER_REPLACE,
	/** Replace when the region spans exactly the regions it overlaps. */
	REPLACE_EXACT_MATCH,
	/** Replace when every region it overlaps lies inside it. */
	REPLACE_COMPLETELY_OVERLAPPED,
	/** Replace whatever overlaps. */
	REPLACE_ALL,
	/** Insert the source just before the regions it overlaps, replacing nothing. */
	INSERT_BEFORE,
	/** Insert the source just after the regions it overlaps, replacing nothing. */
	INSERT_AFTER;

	/**
	 * Whether this handler can replace the region from offset to offset+length, given the
	 * regions it overlaps in ascending order.
	 */
	public boolean canResolve(int offset, int length, List<? extends Region> conflicts) {
		// With no overlaps every replacing policy succeeds, while both insert policies return
		// false.
		if (conflicts == null || conflicts.isEmpty())
			return this != INSERT_BEFORE && this != INSERT_AFTER;
		// The end is exclusive: offset 10 and length 5 give end 15.
		int end = offset + length;
		switch (this) {
			case NEVER_REPLACE:
				return false;
			case REPLACE_EXACT_MATCH:
				Region first = conflicts.get(0);
				Region last = conflicts.get(conflicts.size() - 1);
				// Only the outer edges are checked, which relies on the conflicts being in
				// ascending order. For 10+5, conflicts 10+2 and 13+2 match, while 8+4 starts too
				// early.
				return first.getOffset() == offset && last.getOffset() + last.getLength() == end;
			case REPLACE_COMPLETELY_OVERLAPPED:
				for (Region r : conflicts) {
					if (r.getOffset() < offset || r.getOffset() + r.getLength() > end)
						return false;
				}
				return true;
			default:
				return true;
		}
	}

	public boolean canResolve(DataSourceReplacementException exception) {
		if (exception instanceof DataSourceReplacementConflictRegionException) {
			DataSourceReplacementConflictRegionException regionex = (DataSourceReplacementConflictRegionException)exception;
			return canResolve(regionex._region.getOffset(), regionex._region.getLength(), regionex._conflicts);
		}
		// An exception that carries no regions is resolvable by every policy except NEVER_REPLACE.
		return this != NEVER_REPLACE;
	}

	public String getShortDescription() {
		return TextFactory.getText("DataSourceReplacementConflictHandler." + name());
	}
}
