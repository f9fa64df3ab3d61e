/*
 * Edits a think step as a translated sentence holding the action-type chooser and a single
 * duration parameter.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class CompactThinkEditor extends CompactStepEditor
{
	public CompactThinkEditor(Composite parent, Repository repo, SteppedTestcase testcase)
	{
		super(repo, testcase);

		List<EditorFactory<Step>> params = new ArrayList<EditorFactory<Step>>();

		// The DURATION selector maps the step to its Duration and back, shown with the base's
		// shared duration widget.
		params.add(new SubEditorFactory<Step, Duration>(ThinkAction.DURATION, super.getDurationEditorFactory()));

		_editor = new TranslatableEditorFactory<Step>(StepDescriptor.THINK.getTranslatableTemplate(), super.createActionTypeEditor(StepDescriptor.THINK), params);

		// Passing the base's change listener makes every duration edit go through notifyChanged.
		_editor_control = _editor.createControl(parent, super.getChangeListener());
		// Left-aligned and vertically filled with no grabbing, so the control keeps its natural
		// width.
		_editor_control.getControl().setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, false));

		// Must come after the control exists, since the base constructor passed null.
		setEditor(_editor_control);
	}

	@Override
	public boolean canEdit(Step step)
	{
		return ((Object)step.getAction()) instanceof ThinkAction;
	}

	private final TranslatableEditorFactory<Step> _editor;
	private final Editor<Step> _editor_control;
}
