/*
 * Pairs a kind of lookup with the datasource that gives its text, in fields set once, and reports
 * that datasource as the one it reads.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/** Finds the element by one text (an id, a name, a selector…) that a datasource gives. */
public class ElementLocatorWithSingleDatasource implements ElementLocator {

	private static final long serialVersionUID = 1L;

	private final ElementLocatorDescriptor _descriptor;
	private final DataSource<RealBrowser> _source;

	/**
	 * Package-private, so instances come from ElementLocatorDescriptor.create.
	 */
	ElementLocatorWithSingleDatasource(ElementLocatorDescriptor descriptor, DataSource<RealBrowser> source) {
		_descriptor = descriptor;
		_source = source;
	}

	public ElementLocatorDescriptor getDescriptor() {
		return _descriptor;
	}

	public DataSource<RealBrowser> getDatasource() {
		return _source;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		sources.add(_source);
	}

	@Override
	public String toString() {
		// Reads as the kind's translated description, a colon, then the datasource's own text.
		return _descriptor.getDescription() + ": " + _source;
	}
}
