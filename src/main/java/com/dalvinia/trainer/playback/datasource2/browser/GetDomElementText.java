/*
 * Enumerates the fixed text choices for an element; each prints as the localized text stored under
 * "GetDomElementText." plus its constant name.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.webperfcenter.util.TextFactory;

/**
 * The fixed ways to turn an element into text: its visible text, the value of a form input, its
 * HTML.
 */
public enum GetDomElementText implements DOMElementToText {
	TEXT,
	VALUE,
	HTML;

	@Override
	public String toString() {
		return TextFactory.getText("GetDomElementText." + name());
	}
}
