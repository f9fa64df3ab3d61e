/*
 * Lists the element states a condition can check, as positive and negative pairs, and builds
 * conditions of each kind. The texts shown for a kind come from TextFactory, under keys made from
 * the constant's name. matchPrototype lets the user switch a condition's kind without losing the
 * element it points at.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.webperfcenter.util.TextFactory;

/** The states of an element a condition can check. */
public enum ElementConditionDescriptor {
	EXISTS,
	NOT_EXISTS,
	VISIBLE,
	NOT_VISIBLE,
	CLICKABLE,
	NOT_CLICKABLE,
	SELECTED,
	NOT_SELECTED;

	public String getShortDescription() {
		// Key example: VISIBLE looks up ElementConditionDescriptor.VISIBLE, and the template key
		// adds .template to it.
		return TextFactory.getText("ElementConditionDescriptor." + name());
	}

	/** @return the template of the condition's editor, with the place of its locator */
	public String getTemplateString() {
		return TextFactory.getText("ElementConditionDescriptor." + name() + ".template");
	}

	/** @return a condition of this kind, on the element of the previous condition if it had one */
	@SuppressWarnings("unchecked")
	public ElementCondition matchPrototype(Object previous) {
		ElementLocator locator;
		// Switching from VISIBLE on an element to CLICKABLE keeps the very same locator object.
		// Anything else, null included, gets a new locator of the default kind (CSS selector) over
		// a fixed value made in a user-initiated context.
		if (previous instanceof ElementCondition)
			locator = ((ElementCondition) previous).getLocator();
		else
			locator = ElementLocatorDescriptor.getDefaultDescriptor().create(new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), ""));
		return new ElementCondition(this, locator);
	}

	public boolean recognize(ElementCondition condition) {
		// Compared by identity, which is exact for enum constants.
		return condition.getDescriptor() == this;
	}
}
