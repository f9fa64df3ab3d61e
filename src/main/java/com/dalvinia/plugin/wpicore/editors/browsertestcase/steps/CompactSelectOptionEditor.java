/*
 * Editor for select-option steps with two parameters: a composite option group, then the element
 * locator, both passed to the SELECT_OPTION template. The option group places a datasource editor
 * for the option value beside an image button for its Interpretation. The button opens a popup
 * whose choice table is built from the Interpretation enum. The finished editor is created under
 * parent with the base class's change listener and installed with setEditor, and steps whose
 * action is a SelectOptionAction are accepted.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.steps;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.PopupEditor;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.SubEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.TranslatableEditorFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.ChoiceTable;
import com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing.Choices;
import com.dalvinia.realbrowsers.model.actions.ElementAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction;
import com.dalvinia.realbrowsers.model.actions.SelectOptionAction.Interpretation;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CompactSelectOptionEditor extends CompactStepEditor {
	
	public CompactSelectOptionEditor(Composite parent, Repository repo, SteppedTestcase testcase) {
        super(repo, testcase);
        ArrayList<EditorFactory<Step>> parms = new ArrayList<EditorFactory<Step>>();
        // The option group goes first and the locator second, which is the order in which
        // TranslatableEditorFactory receives them.
        parms.add(getOptionEditor());
        parms.add(new SubEditorFactory(ElementAction.LOCATOR, 
        		super.getLocatorEditorFactory()
        		));
        TranslatableEditorFactory<Step> factory = new TranslatableEditorFactory<Step>(
        		StepDescriptor.SELECT_OPTION.getTranslatableTemplate(),
        		super.createActionTypeEditor(StepDescriptor.SELECT_OPTION),
        		parms);
        Editor<Step> editor = factory.createControl(parent, super.getChangeListener());
        setEditor(editor);
	}

	@Override
	public boolean canEdit(Step step) {
		return step.getAction() instanceof SelectOptionAction;
	}

    /**
     * The field is static, so it is initialised when the class loads, before any constructor calls
     * getOptionEditor, even though it is declared below the constructor. One factory serves every
     * editor, and each createControl call makes its own button and popup.
     */
    private static EditorFactory<Interpretation> INTERPRETATION_EDITOR = 
        new EditorFactory<Interpretation>() {
            @Override
            public Editor<Interpretation> createControl(Composite parent,
                    ChangeListener<Modification<Interpretation>> listener) {
                final Button b = new Button(parent, SWT.NONE);
                b.setImage(WPImageCache.getInstance().getImage("wrench.gif"));
                @SuppressWarnings("unchecked")
				final PopupEditor<Interpretation> popup = new PopupEditor<Interpretation>(b, ChoiceTable.createFactory(null, Choices.fromEnum(Interpretation.class)), listener);
                b.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent evt) { widgetSelected(evt); }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        popup.popupNow();
                    }                   
                });
                // hint and setValue are delegated to the popup, while getControl returns the
                // button, so the button is what the parent lays out.
                return new Editor<Interpretation>() {
                    @Override
                    public void hint(Map<String, Object> hints) {
                        popup.hint(hints);
                    }

                    @Override
                    public void setValue(Interpretation t) {
                        popup.setValue(t);
                    }

                    @Override
                    public Control getControl() {
                        return b;
                    }
                    
                };
            }            
        };
	
	private EditorFactory<Step> getOptionEditor() {
        ArrayList<EditorFactory<Step>> parms = new ArrayList<EditorFactory<Step>>();
        parms.add(new SubEditorFactory(SelectOptionAction.OPTION, 
        		super.getDatasourceEditorFactory()));
        parms.add(new SubEditorFactory(SelectOptionAction.INTERPRETATION, 
        		INTERPRETATION_EDITOR));
        // The option value, bound to OPTION through the datasource editor, sits in one horizontal
        // row with the interpretation button, and the resulting single factory counts as one
        // template parameter.
        return EditorFactories.layoutHorizontal(parms);
	}
}
