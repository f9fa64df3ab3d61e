package com.dalvinia.util;

/**
 * A range of positions: an offset and a length.
 */
public interface Region {
	int getOffset();

	int getLength();
}
