/*
 * Builds the step editor for the INJECT_SCRIPT descriptor from a single datasource parameter bound
 * to ExecuteScriptAction's DATASOURCE property. It creates the controls under parent with the base
 * class's change listener, sizes them with grid layout data, and installs them with setEditor. It
 * accepts steps whose action is an ExecuteScriptAction.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.ExecuteScriptAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Abstracted editor for injecting scripts into the current web browser
 * context.
 */
public class CompactInjectScriptEditor extends CompactStepEditor {

    public CompactInjectScriptEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
        super(repo, testcase);
        List<EditorFactory<Step>> parms = new ArrayList<EditorFactory<Step>>();
        parms.add(new SubEditorFactory(ExecuteScriptAction.DATASOURCE, super.getDatasourceEditorFactory()));
        EditorFactory<Step> factory = new TranslatableEditorFactory<Step>(
        		StepDescriptor.INJECT_SCRIPT.getTranslatableTemplate(),
        		super.createActionTypeEditor(StepDescriptor.INJECT_SCRIPT),
        		parms);
        Editor<Step> editor = factory.createControl(parent, super.getChangeListener());
        // BEGINNING keeps the control at its preferred width at the start of its cell, and FILL
        // stretches it to the cell's height. With both grab flags false, spare space is left to
        // other cells.
        GridData grid_data = new GridData(SWT.BEGINNING, SWT.FILL, false, false);
        editor.getControl().setLayoutData(grid_data);

        setEditor(editor);
    }

    @Override
    public boolean canEdit(Step step) {
        // Any subtype of ExecuteScriptAction is claimed as well.
        return step.getAction() instanceof ExecuteScriptAction;
    }
}
