/*
 * Edits a verify step as a translated sentence with the action-type chooser and one condition
 * parameter.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.VerifyAction;
import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class CompactVerifyEditor extends CompactStepEditor
{
	public CompactVerifyEditor(Composite parent, Repository repo, SteppedTestcase testcase)
	{
		super(repo, testcase);

		List<EditorFactory<Step>> params = new ArrayList<EditorFactory<Step>>();

		// The condition editor comes from the static base helper, which uses the constructor
		// arguments directly rather than the stored fields.
		params.add(new SubEditorFactory<Step, Condition>(VerifyAction.CONDITION, CompactStepEditor.getConditionEditorFactory(repo, testcase)));

		_editor = new TranslatableEditorFactory<Step>(StepDescriptor.VERIFY.getTranslatableTemplate(), super.createActionTypeEditor(StepDescriptor.VERIFY), params);

		// The base's listener routes condition edits through notifyChanged.
		_editor_control = _editor.createControl(parent, super.getChangeListener());
		// Left-aligned with no grabbing, so the sentence keeps its natural width.
		_editor_control.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));

		setEditor(_editor_control);
	}

	@Override
	public boolean canEdit(Step step)
	{
		// Only VerifyAction steps match.
		return ((Object)step.getAction()) instanceof VerifyAction;
	}

	private final TranslatableEditorFactory<Step> _editor;
	private final Editor<Step> _editor_control;
}
