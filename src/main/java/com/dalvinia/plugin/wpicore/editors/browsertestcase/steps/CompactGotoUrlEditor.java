/*
 * Editor for goto steps. The base class's datasource editor, bound to GotoUrlAction's DATASOURCE
 * property, is the only parameter of the GOTO template. After the controls are built they get grid
 * layout data, and then setEditor installs them. Steps with a GotoUrlAction are accepted.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/** User-oriented editor for {@link GotoUrlAction}
 */
public class CompactGotoUrlEditor extends CompactStepEditor {
	
    public CompactGotoUrlEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
        super(repo, testcase);
        List<EditorFactory<Step>> parms = new ArrayList<EditorFactory<Step>>();
        parms.add(new SubEditorFactory(GotoUrlAction.DATASOURCE, super.getDatasourceEditorFactory()));
        EditorFactory<Step> factory = new TranslatableEditorFactory<Step>(
        		StepDescriptor.GOTO.getTranslatableTemplate(),
        		super.createActionTypeEditor(StepDescriptor.GOTO),
        		parms);
        Editor<Step> editor = factory.createControl(parent, super.getChangeListener());
        // The control is aligned to the start horizontally and filled vertically. It grabs no
        // extra space in either direction, so it keeps its preferred width. GridData has effect
        // only when parent is laid out by a GridLayout.
        GridData grid_data = new GridData(SWT.BEGINNING, SWT.FILL, false, false);
        editor.getControl().setLayoutData(grid_data);

        setEditor(editor);
    }

    @Override
    public boolean canEdit(Step step) {
        return step.getAction() instanceof GotoUrlAction;
    }
}
