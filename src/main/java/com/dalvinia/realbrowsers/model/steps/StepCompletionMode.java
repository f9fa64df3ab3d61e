/*
 * NONE means a step is finished at once, and CONDITION means it is finished when a condition
 * holds, as StepCompletionModel uses them.
 */
package com.dalvinia.realbrowsers.model.steps;

/** The ways a step can count as finished. */
public enum StepCompletionMode {
	NONE,
	CONDITION;
}
