/*
 * Describes a base value with byte ranges swapped for other sources. Each Replacement is an
 * immutable range plus source, usable wherever a Region is expected, such as in the conflict
 * checks.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.util.Region;

import java.io.Serializable;
import java.util.List;

/**
 * A source whose value is a base value with some byte regions replaced by other sources.
 */
public interface RegionReplacerDataSource<Implementation> extends CompoundDataSource<Implementation> {
	/**
	 * The replaced regions, in ascending order of offset, not overlapping.
	 */
	List<Replacement> getReplacements();

	/**
	 * One replaced region: offset and length are in bytes of the base value.
	 */
	public static class Replacement implements Region, Serializable {
		public Replacement(int offset, int length, DataSource source) {
			_offset = offset;
			_length = length;
			_source = source;
		}

		public int getOffset() {
			return _offset;
		}

		public int getLength() {
			return _length;
		}

		public int getEnd() {
			// The end is exclusive: offset 4 and length 3 give 7, covering bytes 4, 5 and 6.
			return _offset + _length;
		}

		public DataSource getDataSource() {
			return _source;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Replacement))
				return false;
			Replacement r = (Replacement)o;
			return r._offset == _offset && r._length == _length && r._source.equals(_source);
		}

		@Override
		public int hashCode() {
			// The source is left out of the hash; equal replacements still hash alike because
			// their offset and length must match.
			return _offset * 31 + _length;
		}

		@Override
		public String toString() {
			return "[" + _offset + "+" + _length + ": " + _source + "]";
		}

		private final int _offset;
		private final int _length;
		private final DataSource _source;
		private static final long serialVersionUID = 1L;
	}
}
