/*
 * An action with no settings and no datasources; StepDescriptor BACK creates it.
 */
package com.dalvinia.realbrowsers.model.actions;

/** Go back to the previous page. */
public class BackAction extends Action {

	private static final long serialVersionUID = 1L;
}
