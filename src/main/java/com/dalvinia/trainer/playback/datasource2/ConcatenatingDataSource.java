/*
 * Joins the values of an ordered list of child sources into one buffer. The children are also its
 * references, so replacing references rebuilds the list with removed children dropped. Equality
 * and hashing follow the element list alone.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The values of several sources, one after the other.
 */
public class ConcatenatingDataSource<Implementation> extends AbstractCompoundDataSource<Implementation> {
	public ConcatenatingDataSource(DataSourceInitializer init, List<? extends DataSource> elements) {
		super(init);
		// The list is copied, so later changes to the caller's list do not reach this source.
		_elements = new ArrayList<DataSource>(elements);
	}

	public List<DataSource> getElements() {
		return Collections.unmodifiableList(_elements);
	}

	@Override
	public DataSourceList getReferences() {
		// A fresh list on each call, so callers may change it freely.
		return new DataSourceList(_elements);
	}

	@Override
	protected AbstractCompoundDataSource<Implementation> withReferences(List<DataSource> references) {
		// The clone keeps the current metadata; only the element list is replaced.
		ConcatenatingDataSource<Implementation> copy = (ConcatenatingDataSource<Implementation>)copy();
		copy._elements = new ArrayList<DataSource>();
		for (DataSource reference : references) {
			// A null marks a removed child, so it is dropped and the list shrinks. Concatenation
			// only needs the remaining order.
			if (reference != null)
				copy._elements.add(reference);
		}
		return copy;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		return concatenate(assembler, _elements);
	}

	@Override
	public boolean equals(Object o) {
		// The comparison is by elements only, with no class check beyond instanceof.
		return o instanceof ConcatenatingDataSource && ((ConcatenatingDataSource)o)._elements.equals(_elements);
	}

	@Override
	public int hashCode() {
		return _elements.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Elements are printed back to back with no separator; a null element prints as "null".
		for (DataSource element : _elements)
			result.append(element);
		return result.toString();
	}

	private List<DataSource> _elements;
	private static final long serialVersionUID = 1L;
}
