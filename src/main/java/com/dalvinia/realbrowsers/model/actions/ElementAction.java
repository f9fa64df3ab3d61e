/*
 * Common base of the actions aimed at one page element: it holds the element's locator and reports
 * the locator's datasources, so subclasses adding their own sources call super first. The LOCATOR
 * selector lets editors read and replace the locator on any step whose action is an ElementAction.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocatorDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

/** An action on one element of the page, found by its locator. */
public abstract class ElementAction extends Action {

	private static final long serialVersionUID = 1L;

	public static final Selector<Step, ElementLocator> LOCATOR = selector(ElementAction.class, ElementAction::getLocator, ElementAction::setLocator);

	/**
	 * Each new action starts with the default kind of locator over an empty text.
	 */
	private ElementLocator _locator = ElementLocatorDescriptor.getDefaultDescriptor().create(emptySource());

	public ElementLocator getLocator() {
		return _locator;
	}

	public void setLocator(ElementLocator locator) {
		_locator = locator;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		_locator.getDatasources(sources);
	}
}
