/*
 * Edits a type-text step with three parameters: the datasource for the text, the locator of the
 * target element, and a choice between overwriting and appending to the field's contents. Each
 * parameter is a sub-editor bound to one part of the step through a selector. All three are
 * combined in the TYPE sentence template next to the action-type chooser.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.EnterTextAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

public class CompactTypeTextEditor extends CompactStepEditor
{
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CompactTypeTextEditor(Composite parent, Repository repo, SteppedTestcase testcase)
	{
		super(repo, testcase);

		ArrayList<EditorFactory<Step>> params = new ArrayList<EditorFactory<Step>>();

		// The datasource editor is limited to contextless real-browser entries by the base
		// factory.
		params.add(new SubEditorFactory<Step, DataSource<RealBrowser>>(EnterTextAction.DATASOURCE, super.getDatasourceEditorFactory()));
		// The locator selector comes from ElementAction, not EnterTextAction, and is built with
		// this editor's repository and testcase.
		params.add(new SubEditorFactory<Step, ElementLocator>(ElementAction.LOCATOR, super.getLocatorEditorFactory()));
		// A boolean editor labelled with the localized texts of the action.type.overwrite and
		// action.type.append keys, bound to the clear-before-typing flag.
		params.add(new SubEditorFactory<Step, Boolean>(EnterTextAction.CLEAR_FIELD_CONTENTS_BEFORE_TYPING, EditorFactories.booleans(TextFactory.getText("action.type.overwrite"), TextFactory.getText("action.type.append"))));

		TranslatableEditorFactory<Step> editor =  new TranslatableEditorFactory<Step>(StepDescriptor.TYPE.getTranslatableTemplate(), super.createActionTypeEditor(StepDescriptor.TYPE), params);

		// Unlike the think and verify editors, no layout data is set on this control.
		_editor = editor.createControl(parent, super.getChangeListener());

		setEditor(_editor);
	}

	@Override
	public boolean canEdit(Step step)
	{
		// Matches only steps whose action is an EnterTextAction.
		return ((Object)step.getAction()) instanceof EnterTextAction;
	}

	private Editor<Step> _editor;
}
