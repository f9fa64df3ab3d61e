/*
 * Sets the contract of every parser: parse() maps a byte array to field regions. Each ParsedField
 * is plain offsets into that same array, so callers slice the original bytes themselves. Built-in
 * parsers report no configuration; user-defined ones return the configuration that made them.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.FieldType;

import java.util.List;

/**
 * Splits the bytes of a field into the fields it holds.
 */
public interface Parser {
	/**
	 * The name shown to the user.
	 */
	String getName();

	/**
	 * The configuration the parser was made from, or null for a parser that has none.
	 */
	ParserConfiguration getConfiguration();

	/**
	 * The fields found in the value, in order; an empty list when there are none.
	 *
	 * @throws IllegalArgumentException when the value is not in the parser's format
	 */
	List<ParsedField> parse(byte[] value);

	/**
	 * The type of the fields found.
	 */
	FieldType getFieldType();

	/**
	 * One field found by a parser. Offsets are into the parsed value. A name-value field has a
	 * name region (name_offset &gt;= 0); a list item has none.
	 */
	public static class ParsedField {
		/**
		 * offset and length span the whole field; the name and value regions lie inside that span.
		 */
		public ParsedField(int offset, int length, int name_offset, int name_length, int value_offset, int value_length) {
			_offset = offset;
			_length = length;
			_name_offset = name_offset;
			_name_length = name_length;
			_value_offset = value_offset;
			_value_length = value_length;
		}

		/**
		 * A list item, without a name.
		 */
		public ParsedField(int offset, int length) {
			// No name (offset -1, length 0), and the value is the whole field.
			this(offset, length, -1, 0, offset, length);
		}

		public final int _offset;
		public final int _length;
		public final int _name_offset;
		public final int _name_length;
		public final int _value_offset;
		public final int _value_length;
	}
}
