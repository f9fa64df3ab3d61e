/*
 * An element action with no state beyond its locator; StepDescriptor CLICK creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Click on an element. */
public class ClickElementAction extends ElementAction {

	private static final long serialVersionUID = 1L;
}
