/*
 * Selects an attribute's text as the DOMElementToText choice. The attribute name is a data source
 * that ElementLocatorDataSource assembles before reading the attribute. Instances are immutable,
 * and the ATTRIBUTE_NAME selector returns a new choice for a new name.
 */
package com.dalvinia.trainer.playback.datasource2.browser;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.util.modification_listeners.Selector;
import com.webperfcenter.util.TextFactory;

import java.util.Objects;

/**
 * The text of an attribute of the element; the attribute's name is given by a source.
 */
public class GetDomAttributeText implements DOMElementToText {
	public GetDomAttributeText(DataSource attribute_name) {
		_attribute_name = attribute_name;
	}

	DataSource getAttributeName() {
		return _attribute_name;
	}

	/**
	 * The title and layout of the editor of this choice.
	 */
	public static String getTemplateString() {
		// The text comes from TextFactory under a fixed key, so changing the editor means changing
		// that resource.
		return TextFactory.getText("GetDomAttributeText.template");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GetDomAttributeText && Objects.equals(((GetDomAttributeText)o)._attribute_name, _attribute_name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(_attribute_name);
	}

	@Override
	public String toString() {
		// Prints as @ followed by the name source's text form.
		return "@" + _attribute_name;
	}

	public static final Selector<GetDomAttributeText, DataSource> ATTRIBUTE_NAME = new Selector<GetDomAttributeText, DataSource>() {
		public DataSource get(GetDomAttributeText p) {
			return p._attribute_name;
		}

		public GetDomAttributeText set(GetDomAttributeText p, DataSource s) {
			return new GetDomAttributeText(s);
		}
	};

	private final DataSource _attribute_name;
	private static final long serialVersionUID = 1L;
}
