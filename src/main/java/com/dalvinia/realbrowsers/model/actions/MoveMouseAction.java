/*
 * An element action with no state beyond its locator; StepDescriptor MOVE_MOUSE creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Move the mouse to an element. */
public class MoveMouseAction extends ElementAction {

	private static final long serialVersionUID = 1L;
}
