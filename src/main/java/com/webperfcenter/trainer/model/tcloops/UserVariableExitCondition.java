/*
 * Loop exit condition naming a virtual-user variable; the name is stored as given, null included,
 * and never changes.
 */
package com.webperfcenter.trainer.model.tcloops;

/** The loop ends when the virtual user's variable of this name is set. */
public class UserVariableExitCondition implements LoopExitCondition {

	private static final long serialVersionUID = 1L;

	public UserVariableExitCondition(String name) {
		_name = name;
	}

	public String getUserVariableName() {
		return _name;
	}

	private final String _name;
}
