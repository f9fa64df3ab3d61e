/*
 * A data block over a byte array in memory; every getInputStream call starts a new stream at the
 * first byte, so the block can be read any number of times.
 */
package com.dalvinia.blockdata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;

/**
 * A data block held in memory.
 */
public class ByteArrayDataBlock implements DataBlock, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * One shared block of no bytes, usable wherever a block without content is needed.
	 */
	public static final ByteArrayDataBlock EMPTY_BLOCK = new ByteArrayDataBlock(new byte[0]);

	private final byte[] _data;

	public ByteArrayDataBlock(byte[] data) {
		// The array is kept as given, not copied, so later writes to it show up in streams opened
		// afterwards.
		_data = data;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(_data);
	}
}
