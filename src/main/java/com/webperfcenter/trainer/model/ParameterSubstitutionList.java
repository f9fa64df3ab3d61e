/*
 * An append-only list of substitutions for one request. Readers get an unmodifiable view, so only
 * add changes the list.
 */
package com.webperfcenter.trainer.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** The values substituted into one request, in the order they were put in. */
public class ParameterSubstitutionList implements Iterable<ParameterSubstitution>, Serializable {

	private static final long serialVersionUID = 1L;

	public void add(ParameterSubstitution substitution) {
		_substitutions.add(substitution);
	}

	public boolean isEmpty() {
		return _substitutions.isEmpty();
	}

	public List<ParameterSubstitution> asList() {
		// This is a view, not a copy. Later adds show through it, and remove on its iterator
		// throws UnsupportedOperationException.
		return Collections.unmodifiableList(_substitutions);
	}

	@Override
	public Iterator<ParameterSubstitution> iterator() {
		return asList().iterator();
	}

	private final List<ParameterSubstitution> _substitutions = new ArrayList<ParameterSubstitution>();
}
