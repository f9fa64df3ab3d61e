/*
 * Lets code take steps, or objects standing for steps, alike and get the underlying Step.
 */
package com.dalvinia.realbrowsers.model.steps;

/** Anything that stands for a step: the step itself, or a view of it. */
public interface ToStep {

	Step toStep();
}
