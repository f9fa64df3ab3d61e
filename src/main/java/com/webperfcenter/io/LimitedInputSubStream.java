/*
 * Wraps a stream and counts down a byte budget over every read and skip, reporting end of stream
 * once the budget reaches zero while the rest of the wrapped stream stays unread.
 */
package com.webperfcenter.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of another stream, then ends.
 */
public class LimitedInputSubStream extends FilterInputStream {
	/**
	 * Bytes still allowed; a limit of 0 or less ends the stream at once.
	 */
	private long _remaining;

	public LimitedInputSubStream(InputStream in, long limit) {
		super(in);
		_remaining = limit;
	}

	@Override
	public int read() throws IOException {
		if (_remaining <= 0)
			return -1;
		int b = super.read();
		if (b >= 0)
			_remaining--;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		if (_remaining <= 0)
			return -1;
		// The request is cut to the budget; with 10 left and len 4096, at most 10 bytes are asked
		// for, and the cast is safe because the value never exceeds len.
		int n = super.read(b, off, (int) Math.min(len, _remaining));
		if (n > 0)
			_remaining -= n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(Math.min(n, _remaining));
		_remaining -= skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException {
		return (int) Math.min(super.available(), _remaining);
	}

	@Override
	public boolean markSupported() {
		// Mark and reset are refused because a reset would not restore the budget.
		return false;
	}
}
