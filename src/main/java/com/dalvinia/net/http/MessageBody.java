/*
 * Holds a message body as a byte array, which may be null when the content wasn't kept.
 */
package com.dalvinia.net.http;

/**
 * The body of an HTTP message, as the bytes that were sent or received (content encodings such
 * as gzip still applied; chunked transfer coding already removed).
 */
public class MessageBody implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	public MessageBody(byte[] bytes) {
		this(bytes, 0, bytes == null ? 0 : bytes.length);
	}

	public MessageBody(byte[] bytes, int offset, int length) {
		// A whole array is stored without copying, so later writes to it show in the body; only a
		// slice is copied into its own array.
		if (bytes != null && (offset != 0 || length != bytes.length)) {
			byte[] copy = new byte[length];
			System.arraycopy(bytes, offset, copy, 0, length);
			bytes = copy;
		}
		_bytes = bytes;
	}

	/** The body bytes themselves, not a copy; null when the content was not kept. */
	public byte[] peekBytes() {
		return _bytes;
	}

	public int getLength() {
		return _bytes == null ? 0 : _bytes.length;
	}

	private final byte[] _bytes;
}
