/*
 * Reads text from one page element: the locator is resolved through BrowserDataSourceAssembler,
 * and the DOMElementToText choice picks which text to take. Instances are immutable. The LOCATOR
 * and FN_TO_TEXT selectors give editors get and set access; set returns a new source, authored by
 * the user, with one field changed.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import static com.dalvinia.trainer.playback.datasource2.DataSourceAssembler.getValueAsString;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.openqa.selenium.WebElement;

/**
 * The text of an element of the page that a locator finds, turned into text as chosen.
 */
public class ElementLocatorDataSource extends AbstractDataSource<RealBrowser> {
	public ElementLocatorDataSource(DataSourceInitializer init, ElementLocator locator, DOMElementToText to_text) {
		super(init);
		_locator = locator;
		_to_text = to_text;
	}

	/**
	 * Looks the element up in the page the player's browser shows and turns it into text.
	 * @throws org.openqa.selenium.NoSuchElementException when the page holds no such element
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		BrowserDataSourceAssembler browser = BrowserDataSourceAssembler.of(assembler, this);
		WebElement element = browser.findElement(_locator);
		String value;
		// An attribute choice holds its name as a source, assembled with the same assembler, so
		// the attribute read can vary per run. VALUE reads the DOM value property, which reflects
		// the input's current value. HTML reads outerHTML, which includes the element's own tag.
		// Any other choice gives the visible text.
		if (_to_text instanceof GetDomAttributeText)
			value = element.getDomAttribute(getValueAsString(assembler, ((GetDomAttributeText)_to_text).getAttributeName()));
		else if (_to_text == GetDomElementText.VALUE)
			value = element.getDomProperty("value");
		else if (_to_text == GetDomElementText.HTML)
			value = element.getDomProperty("outerHTML");
		else
			value = element.getText();
		// A missing attribute or property gives empty bytes instead of a failure.
		return ByteBuffer.wrap((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ElementLocatorDataSource && Objects.equals(((ElementLocatorDataSource)o)._locator, _locator)
			&& Objects.equals(((ElementLocatorDataSource)o)._to_text, _to_text);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_locator, _to_text);
	}

	@Override
	public String toString() {
		// Prints as the text choice followed by the locator in parentheses.
		return _to_text + "(" + _locator + ")";
	}

	/**
	 * The value an editor starts from: no locator yet, the element's text.
	 */
	public static final ElementLocatorDataSource NICE_DEFAULT_VALUE = new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(), null, GetDomElementText.TEXT);

	/**
	 * Each set builds a new source in a new user-initiated context and keeps the other field; the
	 * source passed in is not changed.
	 */
	public static final Selector<ElementLocatorDataSource, ElementLocator> LOCATOR = new Selector<ElementLocatorDataSource, ElementLocator>() {
		public ElementLocator get(ElementLocatorDataSource p) {
			return p._locator;
		}

		public ElementLocatorDataSource set(ElementLocatorDataSource p, ElementLocator s) {
			return new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(), s, p._to_text);
		}
	};

	/**
	 * Follows the same pattern as LOCATOR, but for the text choice.
	 */
	public static final Selector<ElementLocatorDataSource, DOMElementToText> FN_TO_TEXT = new Selector<ElementLocatorDataSource, DOMElementToText>() {
		public DOMElementToText get(ElementLocatorDataSource p) {
			return p._to_text;
		}

		public ElementLocatorDataSource set(ElementLocatorDataSource p, DOMElementToText s) {
			return new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(), p._locator, s);
		}
	};

	private final ElementLocator _locator;
	private final DOMElementToText _to_text;
	private static final long serialVersionUID = 1L;
}
