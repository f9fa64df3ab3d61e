/*
 * Editor for double-click steps, built entirely by the locator-based superclass from the
 * DOUBLE_CLICK descriptor; it accepts a step only when that step's action is a
 * DoubleClickElementAction.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.realbrowsers.model.actions.DoubleClickElementAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.swt.widgets.Composite;

public class CompactDoubleClickEditor extends CompactElementActionEditor {

    public CompactDoubleClickEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
        super(parent, repo, testcase, StepDescriptor.DOUBLE_CLICK);
    }

    @Override
    public boolean canEdit(Step step) {
        // A null action fails instanceof, so such a step is rejected rather than causing an
        // exception here.
        return step.getAction() instanceof DoubleClickElementAction;
    }
}
