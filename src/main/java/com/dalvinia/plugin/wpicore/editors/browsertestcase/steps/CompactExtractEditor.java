/*
 * Editor for extract steps, which take two parameters: a datasource and a variable name entered as
 * plain text. Both sub-editors go to the EXTRACT template, whose controls are created under parent
 * and installed with setEditor. Steps are accepted when their action is an ExtractAction.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PlainTextEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.ExtractAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class CompactExtractEditor extends CompactStepEditor {
	
	public CompactExtractEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
        super(repo, testcase);
        // The list order is the order in which the two parameter factories reach
        // TranslatableEditorFactory: the datasource first, then the variable name.
        List<EditorFactory<Step>> parms = new ArrayList<EditorFactory<Step>>();
        parms.add(new SubEditorFactory(ExtractAction.DATASOURCE, super.getDatasourceEditorFactory()));
        // VARIABLE_NAME gets a fresh plain text editor instead of one of the base-class factories.
        parms.add(new SubEditorFactory(ExtractAction.VARIABLE_NAME, 
        		PlainTextEditorFactory.createPlainTextEditor() 
        		));
        EditorFactory<Step> factory = new TranslatableEditorFactory<Step>(
        		StepDescriptor.EXTRACT.getTranslatableTemplate(),
        		super.createActionTypeEditor(StepDescriptor.EXTRACT),
        		parms);
        // Edits in either field reach the base class's change listener.
        Editor<Step> editor = factory.createControl(parent, super.getChangeListener());
        setEditor(editor);
	}

	@Override
	public boolean canEdit(Step step) {
		return step.getAction() instanceof ExtractAction;
	}
}
