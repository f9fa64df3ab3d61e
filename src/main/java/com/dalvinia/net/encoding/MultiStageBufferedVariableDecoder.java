package com.dalvinia.net.encoding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Applies several decoders in turn, each to the result of the one before. */
public class MultiStageBufferedVariableDecoder implements IVariableDecoder {

	private static final long serialVersionUID = 1L;

	public MultiStageBufferedVariableDecoder(List<IVariableDecoder> decoders) {
		_decoders = new ArrayList<IVariableDecoder>(decoders);
	}

	public List<IVariableDecoder> getDecoders() {
		return Collections.unmodifiableList(_decoders);
	}

	@Override
	public byte[] decode(byte[] value) {
		for (IVariableDecoder decoder : _decoders)
			value = decoder.decode(value);
		return value;
	}

	private final ArrayList<IVariableDecoder> _decoders;
}
