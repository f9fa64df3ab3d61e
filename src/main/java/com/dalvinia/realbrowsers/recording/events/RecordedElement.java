/*
 * Immutable holder of the page script's description of an element. Id and name are filled in only
 * when unique on the page, text is trimmed and cut to 200 characters, and CSS and XPath paths are
 * included. LocatorSuggestions builds locators from it, and any field may be null.
 */
package com.dalvinia.realbrowsers.recording.events;

import java.io.Serializable;

/** The element a recorded browser event acted on, as the browser described it. */
public class RecordedElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String _tag, _id, _name, _text, _css_selector, _xpath;

	public RecordedElement(String tag, String id, String name, String text, String css_selector, String xpath) {
		_tag = tag;
		_id = id;
		_name = name;
		_text = text;
		_css_selector = css_selector;
		_xpath = xpath;
	}

	public String getTag() {
		return _tag;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getText() {
		return _text;
	}

	public String getCssSelector() {
		return _css_selector;
	}

	public String getXPath() {
		return _xpath;
	}
}
