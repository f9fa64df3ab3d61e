/*
 * A field whose children are produced by a parser fixed when it is built, each child decoded with
 * an encoding also fixed at construction.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.EnumSet;

/**
 * A field that is a list of fields found by a fixed parser: the segments of a path, the
 * parameters of a query, the headers of a message.
 */
public class ListFieldFacade extends BaseBinaryFieldFacade {
	ListFieldFacade(FieldFacade parent, String name, EnumSet<FieldType> types, FieldSlot slot, int offset, int length, Parser parser, Transform child_encoding, String charset) {
		// The list itself has no encoding (null); only its children are decoded, with the child
		// encoding.
		super(parent, name, 0, types, slot, offset, length, null, charset);
		_parser = parser;
		_child_encoding = child_encoding;
	}

	@Override
	Parser getDefaultParser() {
		// Overrides the inherited default, so this list always uses its own parser.
		return _parser;
	}

	@Override
	Transform getChildEncoding() {
		// For example, URL encoding for QUERY and null for PATH, as UrlFieldFacade passes them.
		return _child_encoding;
	}

	private final Parser _parser;
	private final Transform _child_encoding;
}
