/*
 * An element action with no state beyond its locator; StepDescriptor DOUBLE_CLICK creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Double-click on an element. */
public class DoubleClickElementAction extends ElementAction {

	private static final long serialVersionUID = 1L;
}
