/*
 * Builds, from a recorded element, the list of locators to offer the user, one for each non-blank
 * attribute. The order is fixed: id, name, link text (for links only), CSS selector, then XPath.
 * Each suggestion gets its own fixed-value datasource holding the recorded text.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.realbrowsers.recording.events.RecordedElement;

import java.util.ArrayList;
import java.util.List;

/** The locators that find a recorded element, the most lasting first. */
public class LocatorSuggestions {

	private LocatorSuggestions() {
	}

	public static List<ElementLocator> suggestLocators(RecordedElement element) {
		List<ElementLocator> suggestions = new ArrayList<ElementLocator>();
		add(suggestions, ElementLocatorDescriptor.ID, element.getId());
		add(suggestions, ElementLocatorDescriptor.NAME, element.getName());
		// Link text is offered only for anchor tags, written as a or A. A button with the same
		// text gets nothing here.
		if ("a".equalsIgnoreCase(element.getTag()))
			add(suggestions, ElementLocatorDescriptor.LINK_TEXT, element.getText());
		add(suggestions, ElementLocatorDescriptor.CSS_SELECTOR, element.getCssSelector());
		add(suggestions, ElementLocatorDescriptor.XPATH, element.getXPath());
		return suggestions;
	}

	@SuppressWarnings("unchecked")
	private static void add(List<ElementLocator> suggestions, ElementLocatorDescriptor descriptor, String value) {
		// Null and whitespace-only values are skipped, so an element with none of these attributes
		// yields an empty list. A value that is kept is stored untrimmed.
		if (value == null || value.trim().isEmpty())
			return;
		// A new source is made for each suggestion, so no two suggestions share one.
		DataSource<RealBrowser> source = new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), value);
		suggestions.add(descriptor.create(source));
	}
}
