/*
 * Locator-based editor for frame-selection steps: the superclass builds everything from the
 * SELECT_FRAME descriptor, and only steps whose action is a SelectFrameAction are accepted.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.SelectFrameAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.widgets.Composite;

public class CompactSelectFrameEditor extends CompactElementActionEditor {

	public CompactSelectFrameEditor(Composite parent, Repository repo,
			SteppedTestcase testcase) {
		super(parent, repo, testcase, StepDescriptor.SELECT_FRAME);
	}

	@Override
	public boolean canEdit(Step step) {
		// instanceof is false for a null action, so such a step is rejected.
		return step.getAction() instanceof SelectFrameAction;
	}

}
