/*
 * Reads the file whose path comes from a name source assembled for the same user, and returns the
 * whole content as the value. Its only reference is that name source, which a replacement may swap
 * on a copy.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The content of the file whose path another source gives: the file a virtual user uploads.
 */
public class FileUploadDataSource extends AbstractCompoundDataSource<Http> {
	public FileUploadDataSource(DataSourceInitializer init, DataSource name_source) {
		super(init);
		_name_source = name_source;
	}

	public DataSource getNameSource() {
		return _name_source;
	}

	@Override
	public DataSourceList getReferences() {
		return new DataSourceList(Collections.singletonList(_name_source));
	}

	@Override
	protected AbstractCompoundDataSource<Http> withReferences(List<DataSource> references) {
		// A removed name source removes this source as well.
		if (references.get(0) == null)
			return null;
		FileUploadDataSource copy = (FileUploadDataSource)copy();
		copy._name_source = references.get(0);
		return copy;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		// The name is decoded as UTF-8, and a relative path resolves against the working
		// directory.
		File file = new File(DataSourceAssembler.getValueAsString(assembler, _name_source));
		try {
			return ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			// assemble declares no checked exceptions, so a missing or unreadable file surfaces as
			// an UncheckedIOException.
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FileUploadDataSource && ((FileUploadDataSource)o)._name_source.equals(_name_source);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_name_source);
	}

	@Override
	public String toString() {
		return "file(" + _name_source + ")";
	}

	private DataSource _name_source;
	private static final long serialVersionUID = 1L;
}
