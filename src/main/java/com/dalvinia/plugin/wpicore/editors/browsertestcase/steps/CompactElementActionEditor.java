/*
 * Shared base for step editors whose only parameter is an element locator. The subclass supplies a
 * step descriptor, and the constructor builds and installs the whole editor from it, so the
 * subclasses shown add only a constructor and canEdit.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Factors away some common uses in the form "X (Y ...)" where "Y" is a {@code Locator}.
 */
public abstract class CompactElementActionEditor extends CompactStepEditor {
	
	/**
	 * Holds the editor built in the constructor, the same object passed to setEditor.
	 */
	private Editor<Step> _locator_editor;

	public CompactElementActionEditor(Composite parent, Repository repo, SteppedTestcase testcase,
			StepDescriptor action_descriptor) {
		
		super(repo, testcase);

        List<EditorFactory<Step>> parms = new ArrayList<EditorFactory<Step>>();
        // The single parameter is the base class's locator editor, bound to the action's LOCATOR
        // property through SubEditorFactory.
        parms.add(new SubEditorFactory(ElementAction.LOCATOR, super.getLocatorEditorFactory()));
        TranslatableEditorFactory<Step> editor = new TranslatableEditorFactory<Step>(
        		action_descriptor.getTranslatableTemplate(), 
        		super.createActionTypeEditor(action_descriptor), 
        		parms);
        // Controls are created under parent, and edits go to the base class's change listener,
        // which is only available after super(repo, testcase) has run.
        _locator_editor = editor.createControl(parent, super.getChangeListener());
        setEditor(_locator_editor);
	}

}
