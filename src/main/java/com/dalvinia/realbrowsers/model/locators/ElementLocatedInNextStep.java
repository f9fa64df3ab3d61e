/*
 * Gives a locator that points at whatever element the next step acts on, as one shared instance.
 * It reads no datasource and shows a translated description.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.webperfcenter.util.TextFactory;

import java.util.Collection;

/** The element is the one the next step acts on. */
public final class ElementLocatedInNextStep implements ElementLocator {

	private static final long serialVersionUID = 1L;

	public static final ElementLocatedInNextStep ELEMENT_LOCATED_IN_NEXT_STEP = new ElementLocatedInNextStep();

	private ElementLocatedInNextStep() {
	}

	/**
	 * Deserialization would otherwise make a second instance. Returning the constant keeps it the
	 * only one, so identity comparisons still work on loaded testcases.
	 */
	private Object readResolve() {
		return ELEMENT_LOCATED_IN_NEXT_STEP;
	}

	/**
	 * Adds nothing, since this locator takes no text from a datasource.
	 */
	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
	}

	@Override
	public String toString() {
		return TextFactory.getText("ElementLocatedInNextStep.description");
	}
}
