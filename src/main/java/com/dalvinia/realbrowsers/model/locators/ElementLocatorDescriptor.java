/*
 * Enumerates the ways to find an element by one text and serves as the factory for locators of
 * those kinds. create wraps a datasource with the kind, and recognize tells whether a locator is
 * of that kind, so the two pair up when a locator is edited.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.webperfcenter.util.TextFactory;

import java.util.Arrays;
import java.util.List;

/** The ways of finding an element from one text: by id, name, text of a link, CSS or XPath. */
public enum ElementLocatorDescriptor {
	ID,
	NAME,
	LINK_TEXT,
	CSS_SELECTOR,
	XPATH;

	public static List<ElementLocatorDescriptor> getDescriptors() {
		// A fixed-size list over a fresh array, in declaration order; calling add or remove on it
		// throws UnsupportedOperationException.
		return Arrays.asList(values());
	}

	/** @return the way a new element step finds its element */
	public static ElementLocatorDescriptor getDefaultDescriptor() {
		return CSS_SELECTOR;
	}

	public String getDescription() {
		return TextFactory.getText("ElementLocatorDescriptor." + name());
	}

	public ElementLocatorWithSingleDatasource create(DataSource<RealBrowser> source) {
		// The locator's constructor is package-private, so code outside this package creates such
		// locators here.
		return new ElementLocatorWithSingleDatasource(this, source);
	}

	/** Whether the value is a locator of this kind. */
	public boolean recognize(Object value) {
		// Gives false for null and for other locators, such as ElementLocatedInNextStep.
		return value instanceof ElementLocatorWithSingleDatasource && ((ElementLocatorWithSingleDatasource) value).getDescriptor() == this;
	}
}
