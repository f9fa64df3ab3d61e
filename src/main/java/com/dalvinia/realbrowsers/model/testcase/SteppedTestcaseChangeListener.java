/*
 * Receives each committed change to the steps as a single Modification, and requests to bring
 * particular steps to the user's attention.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Set;

/** Told of the changes committed to a stepped testcase. */
public interface SteppedTestcaseChangeListener {

	void stepsEdited(Modification<Step> changes);

	/** The steps should be shown to the user, e.g. selected. */
	void bringUserAttentionToSteps(Set<Step> steps);
}
