/*
 * An element action with no state beyond its locator; StepDescriptor SELECT_FRAME creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Select the frame the next steps act in. */
public class SelectFrameAction extends ElementAction {

	private static final long serialVersionUID = 1L;
}
