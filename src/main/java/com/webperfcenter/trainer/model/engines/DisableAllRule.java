package com.webperfcenter.trainer.model.engines;

public class DisableAllRule implements EngineAssignmentRule {
	public static final DisableAllRule INSTANCE = new DisableAllRule();
}
