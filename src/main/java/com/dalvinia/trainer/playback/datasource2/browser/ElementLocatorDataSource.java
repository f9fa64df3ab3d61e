package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.nio.ByteBuffer;
import java.util.Objects;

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
	 * Left to the real-browser replay issue: the element is looked up in the browser's page.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		throw new UnsupportedOperationException("ElementLocatorDataSource is read from the browser by the real-browser player (replay issue)");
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
		return _to_text + "(" + _locator + ")";
	}

	/**
	 * The value an editor starts from: no locator yet, the element's text.
	 */
	public static final ElementLocatorDataSource NICE_DEFAULT_VALUE = new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(), null, GetDomElementText.TEXT);

	public static final Selector<ElementLocatorDataSource, ElementLocator> LOCATOR = new Selector<ElementLocatorDataSource, ElementLocator>() {
		public ElementLocator get(ElementLocatorDataSource p) {
			return p._locator;
		}

		public ElementLocatorDataSource set(ElementLocatorDataSource p, ElementLocator s) {
			return new ElementLocatorDataSource(DataSourceInitializer.createUserInitiatedContext(), s, p._to_text);
		}
	};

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
