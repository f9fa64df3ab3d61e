/*
 * Adds a decoder to an editable extractor; subclasses pass each raw value through decode before
 * storing it.
 */
package com.dalvinia.net.http.extractor;

import com.dalvinia.net.encoding.IVariableDecoder;

/**
 * An extractor that decodes each value it finds before storing it.
 */
public abstract class DecodingExtractor extends EditableHttpExtractor {

	private static final long serialVersionUID = 1L;

	protected DecodingExtractor(IVariableDecoder decoder, HttpMessageFilter filter) {
		super(filter);
		// A null decoder becomes NULL_DECODER, so decode never needs a null check.
		_decoder = decoder == null ? IVariableDecoder.NULL_DECODER : decoder;
	}

	public IVariableDecoder getDecoder() {
		return _decoder;
	}

	protected byte[] decode(byte[] value) {
		return _decoder.decode(value);
	}

	private final IVariableDecoder _decoder;
}
