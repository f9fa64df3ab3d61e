/*
 * Editor for script-execution steps. It wraps the base class's datasource editor as the single
 * parameter of the EXECUTE_SCRIPT template, creates the controls under parent, and installs them
 * with setEditor. It accepts steps whose action is a ScriptedAction.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.ScriptedAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class CompactExecuteScriptEditor extends CompactStepEditor {

    public CompactExecuteScriptEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
        super(repo, testcase);
        List<EditorFactory<Step>> parms = new ArrayList<EditorFactory<Step>>();
        // The datasource editor is bound to ScriptedAction's DATASOURCE property; unlike the goto
        // and inject editors, this editor sets no layout data on its control.
        parms.add(new SubEditorFactory(ScriptedAction.DATASOURCE, super.getDatasourceEditorFactory()));
        EditorFactory<Step> factory = new TranslatableEditorFactory<Step>(
        		StepDescriptor.EXECUTE_SCRIPT.getTranslatableTemplate(),
        		super.createActionTypeEditor(StepDescriptor.EXECUTE_SCRIPT),
        		parms);
        Editor<Step> editor = factory.createControl(parent, super.getChangeListener());
        setEditor(editor);
    }

    @Override
    public boolean canEdit(Step step) {
        // The instanceof check also matches any subtype of ScriptedAction.
        return step.getAction() instanceof ScriptedAction;
    }
    
}
