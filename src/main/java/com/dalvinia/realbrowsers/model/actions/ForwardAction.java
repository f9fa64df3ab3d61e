/*
 * An action with no settings and no datasources; StepDescriptor FORWARD creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Go forward to the next page. */
public class ForwardAction extends Action {

	private static final long serialVersionUID = 1L;
}
