/*
 * Locator-based editor for the MOVE_MOUSE descriptor that also takes over hover steps.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.HoverAction;
import com.dalvinia.realbrowsers.model.actions.MoveMouseAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.widgets.Composite;

public class CompactMoveMouseEditor extends CompactElementActionEditor {

	public CompactMoveMouseEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
		super(parent, repo, testcase, StepDescriptor.MOVE_MOUSE);
	}
	
	@Override
	public boolean canEdit(Step step) {
		// Two action types share this editor: a step with either a MoveMouseAction or a
		// HoverAction is accepted, and both are edited through the MOVE_MOUSE template built in
		// the constructor.
		if ((step.getAction() instanceof MoveMouseAction)
				|| (step.getAction() instanceof HoverAction)) {
			return true;
		} else {
			return false;
		}
	}

}
