/*
 * Editor for click steps: it reuses the locator-based layout of its superclass with the CLICK
 * descriptor, and it claims only steps whose action is a ClickElementAction.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.widgets.Composite;

public class CompactClickEditor extends CompactElementActionEditor {

    public CompactClickEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
        super(parent, repo, testcase, StepDescriptor.CLICK);
    }

    @Override
    public boolean canEdit(Step step) {
        // The test is instanceof, so subclasses of ClickElementAction match too.
        return step.getAction() instanceof ClickElementAction;
    }
}
