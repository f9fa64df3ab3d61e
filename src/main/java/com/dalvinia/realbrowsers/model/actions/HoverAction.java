/*
 * An element action with no state beyond its locator; StepDescriptor HOVER creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Rest the mouse over an element. */
public class HoverAction extends ElementAction {

	private static final long serialVersionUID = 1L;
}
