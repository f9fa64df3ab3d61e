/*
 * Pairs an extractor with the source that reads the extracted variables. Assembling only delegates
 * to that source, and the extractor is kept for the replay to run. The only reference is the
 * reading source, so tree walks and replacement reach it but not the extractor.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.extractor.HttpExtractor;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A value that an extractor of its own takes from an earlier response into user variables, read
 * through the source given (which reads those variables). The extraction runs during the replay.
 */
public class EmbeddedExtractorDataSource extends AbstractCompoundDataSource<Http> {
	public EmbeddedExtractorDataSource(DataSourceInitializer init, HttpExtractor extractor, DataSource source) {
		super(init);
		_extractor = extractor;
		_source = source;
	}

	public HttpExtractor getExtractor() {
		return _extractor;
	}

	public DataSource getSource() {
		return _source;
	}

	@Override
	public DataSourceList getReferences() {
		return new DataSourceList(Collections.singletonList(_source));
	}

	@Override
	protected AbstractCompoundDataSource<Http> withReferences(List<DataSource> references) {
		// A removed reference removes this compound too, because null is returned.
		if (references.get(0) == null)
			return null;
		// The change goes to a copy, so this instance stays unchanged.
		EmbeddedExtractorDataSource copy = (EmbeddedExtractorDataSource)copy();
		copy._source = references.get(0);
		return copy;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		return _source.assemble(assembler);
	}

	@Override
	public boolean equals(Object o) {
		// The extractor is compared by identity and the source by equals. hashCode uses only the
		// source, which keeps it consistent with equals.
		return o instanceof EmbeddedExtractorDataSource && ((EmbeddedExtractorDataSource)o)._extractor == _extractor
			&& ((EmbeddedExtractorDataSource)o)._source.equals(_source);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_source);
	}

	@Override
	public String toString() {
		return String.valueOf(_source);
	}

	private final HttpExtractor _extractor;
	private DataSource _source;
	private static final long serialVersionUID = 1L;
}
