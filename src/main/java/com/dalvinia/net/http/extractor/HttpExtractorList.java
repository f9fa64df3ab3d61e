/*
 * Wraps ActorList with an add method and a test of whether later extractors make one redundant.
 */
package com.dalvinia.net.http.extractor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import com.dalvinia.net.http.actors.ActorList;

/**
 * The extractors of a transaction, run in order. An extractor is inactive when the ones after it
 * set every variable it sets: its values are always overwritten.
 */
public class HttpExtractorList extends ActorList<HttpExtractor> {

	private static final long serialVersionUID = 1L;

	public void addExtractor(HttpExtractor extractor) {
		addActor(extractor);
	}

	public boolean isExtractorActive(HttpExtractor extractor) {
		// Identity, not equals, locates the extractor, and the last position wins when it was
		// added twice.
		int index = -1;
		for (int i = 0; i < size(); i++)
			if (get(i) == extractor)
				index = i;
		if (index < 0)
			return false;
		Collection<String> names = extractor.getUserVariableNames();
		// An extractor that sets no variable cannot be overwritten, so it stays active.
		if (names.isEmpty())
			return true;
		Set<String> later = new HashSet<String>();
		for (int i = index + 1; i < size(); i++)
			later.addAll(get(i).getUserVariableNames());
		// For extractors A(x, y), B(x), C(y) in that order, A is inactive since B and C together
		// set x and y, while B and C stay active.
		return !later.containsAll(names);
	}
}
