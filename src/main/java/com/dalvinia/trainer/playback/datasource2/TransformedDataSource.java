/*
 * Wraps one child source and a Transform: it assembles the child and passes the child's bytes
 * through the transform. As a compound source it exposes its one child through getReferences and
 * rebuilds itself around a replaced child in withReferences.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The value of another source passed through a {@link Transform}.
 */
public class TransformedDataSource<Implementation> extends AbstractCompoundDataSource<Implementation> {
	public TransformedDataSource(DataSourceInitializer init, DataSource source, Transform transformation) {
		super(init);
		_source = source;
		_transformation = transformation;
	}

	public Transform getTransformation() {
		return _transformation;
	}

	public DataSource getSource() {
		return _source;
	}

	@Override
	public DataSourceList getReferences() {
		return new DataSourceList(Collections.singletonList(_source));
	}

	@Override
	protected AbstractCompoundDataSource<Implementation> withReferences(List<DataSource> references) {
		// With its child removed the wrapper has nothing to transform, so it removes itself too by
		// returning null.
		if (references.get(0) == null)
			return null;
		TransformedDataSource<Implementation> copy = (TransformedDataSource<Implementation>)copy();
		copy._source = references.get(0);
		return copy;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		// The child is assembled with the same assembler, so it runs in the same assembly context.
		return _transformation.apply(_source.assemble(assembler));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TransformedDataSource && ((TransformedDataSource)o)._source.equals(_source)
			&& ((TransformedDataSource)o)._transformation.equals(_transformation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_source, _transformation);
	}

	@Override
	public String toString() {
		// Reads like a call, for example URL(...) for a URL-encoded child, since UrlEncoding
		// prints as URL.
		return _transformation + "(" + _source + ")";
	}

	private DataSource _source;
	private final Transform _transformation;
	private static final long serialVersionUID = 1L;
}
