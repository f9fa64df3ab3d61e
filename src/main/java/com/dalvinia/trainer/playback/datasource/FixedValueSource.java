/*
 * A text constant that becomes bytes only when its value is requested. The charset name is kept as
 * a string and resolved on each getValue call, with null meaning UTF-8. The STRING selector reads
 * the text, and a write to it produces a new user-made constant carrying the same charset.
 */
package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.trainer.playback.datasource2.AbstractConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.util.modification_listeners.Selector;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * A text constant, encoded in its character set (UTF-8 when none is given).
 */
public class FixedValueSource<T> extends AbstractConstantDataSource<T> implements VUStateDataSource {
	public FixedValueSource(DataSourceInitializer init, String content) {
		// A null charset name means UTF-8 when the value is encoded.
		this(init, content, null);
	}

	public FixedValueSource(DataSourceInitializer init, String content, String charset_name) {
		super(init);
		_content = content;
		_charset_name = charset_name;
	}

	public String getContent() {
		return _content;
	}

	/**
	 * The character set the text is encoded in, or null for UTF-8.
	 */
	public String getCharsetName() {
		return _charset_name;
	}

	@Override
	public ByteBuffer getValue() {
		// Charset.forName throws on an unknown or illegal name. Because this runs inside getValue,
		// a bad name only shows when the value is first used. For example, "é" encodes to 2 bytes
		// in UTF-8 but to 1 byte in ISO-8859-1.
		Charset charset = _charset_name == null ? StandardCharsets.UTF_8 : Charset.forName(_charset_name);
		// Read-only, so a caller can't alter the bytes the constant hands out.
		return ByteBuffer.wrap(_content.getBytes(charset)).asReadOnlyBuffer();
	}

	@Override
	public boolean equals(Object o) {
		// Overrides the byte comparison inherited from the constant base class: the same text in
		// different charsets is unequal, even when both encode to the same bytes.
		return o instanceof FixedValueSource && ((FixedValueSource)o)._content.equals(_content)
			&& Objects.equals(((FixedValueSource)o)._charset_name, _charset_name);
	}

	@Override
	public int hashCode() {
		// Hashing uses the text alone. That stays consistent with equals, because equal sources
		// always have equal text.
		return _content.hashCode();
	}

	@Override
	public String toString() {
		return _content;
	}

	/**
	 * The text of a constant; setting it gives a new constant made by the user.
	 */
	public static final Selector<FixedValueSource<?>, String> STRING = new Selector<FixedValueSource<?>, String>() {
		public String get(FixedValueSource<?> p) {
			return p._content;
		}

		// The original is left untouched; the replacement carries new user-initiated metadata but
		// keeps the old charset.
		public FixedValueSource<?> set(FixedValueSource<?> p, String s) {
			return new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), s, p._charset_name);
		}
	};

	private final String _content;
	private final String _charset_name;
	private static final long serialVersionUID = 1L;
}
