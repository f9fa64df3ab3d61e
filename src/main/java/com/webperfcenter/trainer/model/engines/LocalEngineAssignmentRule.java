/*
 * Rule holding one flag for the local engine; the simulator sets the local engine's state from it
 * and counts the engine as named, so it is never residual.
 */
package com.webperfcenter.trainer.model.engines;

/** Whether the engine inside this program is used. */
public class LocalEngineAssignmentRule implements EngineAssignmentRule {

	private static final long serialVersionUID = 1L;

	public LocalEngineAssignmentRule(boolean enabled) {
		_enabled = enabled;
	}

	public boolean getEnabled() {
		return _enabled;
	}

	private final boolean _enabled;
}
