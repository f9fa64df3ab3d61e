/*
 * Singleton marker rule; the simulator finds it with contains and no equals is defined, so
 * readResolve swaps a deserialized copy for INSTANCE.
 */
package com.webperfcenter.trainer.model.engines;

/** Only the engines named by other rules are used; all others are left out. */
public class DisableAllRule implements EngineAssignmentRule {

	private static final long serialVersionUID = 1L;

	public static final DisableAllRule INSTANCE = new DisableAllRule();

	private DisableAllRule() {
	}

	private Object readResolve() {
		return INSTANCE;
	}
}
