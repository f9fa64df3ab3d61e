/*
 * The header block as a list field: HEADER_LINES cuts it into one child per line, each with a name
 * region and a value region. insertChild adds a header by inserting into the slot's source at a
 * header boundary and storing the result back through the slot.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The headers of a message, each a name-value field.
 */
public class HeaderSetFacade extends ListFieldFacade {
	HeaderSetFacade(FieldFacade parent, FieldSlot slot, int length) {
		// The block is read as ISO-8859-1 with no encoding, and the set itself has no field types.
		super(parent, "headers", EnumSet.noneOf(FieldType.class), slot, 0, length, HEADER_LINES, null, "ISO-8859-1");
	}

	/**
	 * Inserts a header before the header at index (at the end when index is the number of
	 * headers). The source gives the whole header line with its CRLF.
	 */
	public void insertChild(int index, DataSource header) {
		List<? extends FieldFacade> children = getChildren();
		// An index at or past the end inserts after the last header, at the end of the block; a
		// negative index fails in get.
		int offset = index < children.size() ? ((BaseBinaryFieldFacade)children.get(index)).getOffset() : getOffset() + getLength();
		PartitionableDataSource part = (PartitionableDataSource)getSlot().getSource();
		PartitionableDataSource result = part.replaceRegion(offset, 0, header, DataSourceReplacementConflictHandler.NEVER_REPLACE);
		// The zero-length insert is first tried without replacing any configured region. If that
		// returns the same source object, it is retried inserting after the conflicting region.
		if (result == part)
			result = part.replaceRegion(offset, 0, header, DataSourceReplacementConflictHandler.INSERT_AFTER);
		// The slot must be editable: a Fixed slot throws UnsupportedOperationException here.
		getSlot().setSource(result);
	}

	/**
	 * Header lines "Name: value" separated by CRLF (or LF): the name before the colon, the value
	 * after it without the spaces that follow the colon.
	 */
	private static final Parser HEADER_LINES = new Parser() {
		@Override
		public String getName() {
			return "Headers";
		}

		@Override
		public com.dalvinia.trainer.playback.fields.parsers.ParserConfiguration getConfiguration() {
			return null;
		}

		@Override
		public FieldType getFieldType() {
			return FieldType.Header;
		}

		@Override
		public List<ParsedField> parse(byte[] value) {
			List<ParsedField> result = new ArrayList<ParsedField>();
			int start = 0;
			while (start < value.length) {
				int eol = start;
				while (eol < value.length && value[eol] != '\n')
					eol++;
				// A CR before the LF is dropped, so CRLF lines and bare LF lines end at the same
				// place.
				int end = eol > start && value[eol - 1] == '\r' ? eol - 1 : eol;
				// Empty lines, such as a blank line ending a header block, give no field.
				if (end > start) {
					int colon = start;
					while (colon < end && value[colon] != ':')
						colon++;
					// Without a colon, colon equals end, so the whole line is the name and the
					// value is empty.
					int value_start = Math.min(colon + 1, end);
					while (value_start < end && value[value_start] == ' ')
						value_start++;
					// For "Host: a\r\n" this passes the line, then the name, then the value as
					// start and length: (0, 7, 0, 4, 6, 1).
					result.add(new ParsedField(start, end - start, start, colon - start, value_start, end - value_start));
				}
				start = eol + 1;
			}
			return result;
		}
	};
}
