/*
 * Signals an overlap the handler could not resolve. It carries the region and its overlaps in
 * public fields, which canResolve(exception) reads so that a handler can check the case again.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.Region;

import java.util.List;

/**
 * A region to replace overlaps regions already replaced, and the handler given cannot resolve it.
 */
public class DataSourceReplacementConflictRegionException extends DataSourceReplacementException {
	public DataSourceReplacementConflictRegionException(DataSource source, Region region, List<? extends Region> conflicts) {
		// The message reads, for example, region 10+5 overlaps 2 replaced regions.
		super("region " + region.getOffset() + "+" + region.getLength() + " overlaps " + conflicts.size() + " replaced regions");
		_region = region;
		_conflicts = conflicts;
	}

	public final Region _region;
	public final List<? extends Region> _conflicts;
	private static final long serialVersionUID = 1L;
}
