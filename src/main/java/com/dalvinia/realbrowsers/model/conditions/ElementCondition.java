/*
 * Pairs one element state from ElementConditionDescriptor with the locator that finds the element,
 * as a condition that can't be changed in place. Edits go through the LOCATOR selector, which
 * builds a new condition. The datasources the condition reads are only those of its locator.
 */
package com.dalvinia.realbrowsers.model.conditions;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

/** A state of one element: exists, visible, clickable or selected, or not. */
public class ElementCondition implements Condition {

	private static final long serialVersionUID = 1L;

	/**
	 * Changing the locator keeps the descriptor and returns a new condition. The condition given
	 * stays as it was, so a reference held before the edit still sees the old element.
	 */
	public static final Selector<ElementCondition, ElementLocator> LOCATOR = new Selector<ElementCondition, ElementLocator>() {
		@Override
		public ElementLocator get(ElementCondition condition) {
			return condition.getLocator();
		}

		@Override
		public ElementCondition set(ElementCondition condition, ElementLocator locator) {
			return new ElementCondition(condition.getDescriptor(), locator);
		}
	};

	private final ElementConditionDescriptor _descriptor;
	private final ElementLocator _locator;

	public ElementCondition(ElementConditionDescriptor descriptor, ElementLocator locator) {
		_descriptor = descriptor;
		_locator = locator;
	}

	public ElementConditionDescriptor getDescriptor() {
		return _descriptor;
	}

	public ElementLocator getLocator() {
		return _locator;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		// The descriptor is an enum constant that reads no data, so only the locator adds
		// datasources.
		_locator.getDatasources(sources);
	}
}
