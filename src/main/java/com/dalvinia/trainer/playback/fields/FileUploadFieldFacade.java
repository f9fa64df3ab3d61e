/*
 * An upload field covers a whole multipart part and has two child fields, one over the file name
 * and one over the content. All three are regions of one slot with absolute offsets.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * A file sent in a multipart form: its file name and its content.
 */
public class FileUploadFieldFacade extends BaseBinaryFieldFacade {
	FileUploadFieldFacade(FieldFacade parent, String name, int index, FieldSlot slot, int offset, int length,
		int filename_offset, int filename_length, int content_offset, int content_length, String charset) {
		super(parent, name, index, EnumSet.of(FieldType.FileUpload), slot, offset, length, null, charset);
		// Both children carry FileUpload plus Name or Value, and each has index 0, so their
		// identities differ only by name.
		_filename = new BaseBinaryFieldFacade(this, "filename", 0, EnumSet.of(FieldType.FileUpload, FieldType.Name), slot, filename_offset, filename_length, null, charset);
		_value = new BaseBinaryFieldFacade(this, "content", 0, EnumSet.of(FieldType.FileUpload, FieldType.Value), slot, content_offset, content_length, null, charset);
	}

	public FieldFacade getFilename() {
		return _filename;
	}

	public BaseBinaryFieldFacade getValue() {
		return _value;
	}

	@Override
	public List<? extends FieldFacade> getChildren() {
		// Always exactly two children, file name first; the list is fixed-size.
		return Arrays.<FieldFacade>asList(_filename, _value);
	}

	private final BaseBinaryFieldFacade _filename;
	private final BaseBinaryFieldFacade _value;
}
