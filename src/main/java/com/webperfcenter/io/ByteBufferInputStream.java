/*
 * Adapts a ByteBuffer to InputStream, reading from its position up to its limit and advancing the
 * position, so the buffer is consumed as the stream is read.
 */
package com.webperfcenter.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer. Reading moves the buffer's position.
 */
public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer _buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		_buffer = buffer;
	}

	@Override
	public int read() {
		// The mask returns bytes as 0 to 255, keeping -1 free for end of stream.
		return _buffer.hasRemaining() ? _buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		// A zero-length read returns 0 even at the end, as InputStream requires.
		if (len == 0)
			return 0;
		if (!_buffer.hasRemaining())
			return -1;
		int n = Math.min(len, _buffer.remaining());
		_buffer.get(b, off, n);
		return n;
	}

	@Override
	public long skip(long n) {
		// Negative counts skip nothing and larger counts stop at the limit, so the int cast cannot
		// overflow.
		int skipped = (int) Math.max(0, Math.min(n, _buffer.remaining()));
		_buffer.position(_buffer.position() + skipped);
		return skipped;
	}

	@Override
	public int available() {
		return _buffer.remaining();
	}
}
