/*
 * Wraps one Action, which can be replaced. Step uses it for the description, and SteppedTestcase
 * reads datasources from it.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.actions.Action;

/** A step that does one action. */
public class SingleActionStep extends Step {

	private static final long serialVersionUID = 1L;

	private Action _action;

	public SingleActionStep(Action action) {
		_action = action;
	}

	@Override
	public Action getAction() {
		return _action;
	}

	public void setAction(Action action) {
		_action = action;
	}
}
