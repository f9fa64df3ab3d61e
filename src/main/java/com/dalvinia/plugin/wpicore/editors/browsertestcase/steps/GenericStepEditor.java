/*
 * Edits steps that take no parameters, showing only the sentence template and action-type chooser
 * for the descriptor it is given. The factory in the base class uses it for Back, Forward and any
 * action without a dedicated editor.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

public class GenericStepEditor extends CompactStepEditor
{
	public GenericStepEditor(Composite parent, Repository repository, SteppedTestcase testcase, StepDescriptor action_descriptor)
	{
		super(repository, testcase);

		// Kept for canEdit to compare against the step's own descriptor.
		_action_descriptor = action_descriptor;

		// An empty parameter list, so the template shows only the action type.
		TranslatableEditorFactory<Step> editor = new TranslatableEditorFactory<Step>(action_descriptor.getTranslatableTemplate(), super.createActionTypeEditor(action_descriptor), new ArrayList<EditorFactory<Step>>());

		_editor = editor.createControl(parent, super.getChangeListener());

		setEditor(_editor);
	}

	@Override
	public boolean canEdit(Step step)
	{
		// A null descriptor matches only a step that also has no action.
		if(_action_descriptor == null && step.getAction() == null) return true;
		// Otherwise the step matches when its looked-up descriptor equals this one, for example a
		// step whose descriptor is BACK for the BACK editor.
		if (_action_descriptor.equals(StepDescriptor.getDescriptor(step))) return true;
		return false;
	}

	private final Editor<Step> _editor;
	private final StepDescriptor _action_descriptor;
}
