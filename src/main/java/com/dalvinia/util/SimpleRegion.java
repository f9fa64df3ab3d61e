/*
 * Holds an offset and a length that never change after construction, giving them out through the
 * Region interface.
 */
package com.dalvinia.util;

/**
 * A region given by its offset and length.
 */
public class SimpleRegion implements Region {
	private final int _offset;
	private final int _length;

	public SimpleRegion(int offset, int length) {
		_offset = offset;
		_length = length;
	}

	@Override
	public int getOffset() {
		return _offset;
	}

	@Override
	public int getLength() {
		return _length;
	}

	@Override
	public String toString() {
		// Offset 4 and length 10 print as "4+10".
		return _offset + "+" + _length;
	}
}
