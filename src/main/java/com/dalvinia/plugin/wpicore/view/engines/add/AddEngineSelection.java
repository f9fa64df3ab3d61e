package com.dalvinia.plugin.wpicore.view.engines.add;

import com.dalvinia.jface.ContextHelpButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;

/**
 * An abstract class used to represent the selection of a new EngineConfiguration for the
 * EnginesView.  The Add Engine dialog shows one such selection, as a radio button, for
 * each type of engine that may be added.
 */
abstract class AddEngineSelection {

    /**
     * SWT makes radio buttons in the same parent composite mutually exclusive. That is how only
     * one engine type stays selected.
     */
    private final Button _selection_button;

    /**
     * With a null help_id no context help button is created.
     */
    AddEngineSelection(Composite parent, String label, final String help_id) {
        _selection_button = new Button(parent, SWT.RADIO);
        _selection_button.setText(label);
        FormData fd1 = new FormData();
        fd1.left = new FormAttachment(0, 0);
        _selection_button.setLayoutData(fd1);
        if (help_id != null) {
            ContextHelpButton btn = new ContextHelpButton(parent, help_id);
            FormData fd2 = new FormData();
            // The help button sits 2 pixels to the right of the radio button.
            fd2.left = new FormAttachment(_selection_button, 2);
            btn.setLayoutData(fd2);
        }
    }

    protected boolean isSelected() {
        return _selection_button.getSelection();
    }

    /**
     * Changing the selection in code does not fire selection listeners. The dependent state is
     * therefore refreshed here directly.
     */
    public void setSelected(boolean selected) {
        _selection_button.setSelection(selected);
        updateSelectedState();
    }

    /**
     * Relies on the constructor having set FormData as the button's layout data. It is modified in
     * place.
     */
    void setTopAttachment(FormAttachment attachment) {
        FormData fd = (FormData)_selection_button.getLayoutData();
        fd.top = attachment;
    }

    /**
     * Subclasses that place controls below the button override this, so the next selection stacks
     * under those controls.
     */
    protected Control getBottomControl() {
        return _selection_button;
    }

    /**
     * Hook for enabling or disabling controls that belong to this selection; it runs whenever the
     * selection state may have changed.
     */
    protected void updateSelectedState() { }

    /**
     * Called when another selection replaces this one in the dialog.
     */
    protected void performCancel() { }

    public void addSelectionChangedListener(SelectionListener listener) {
        _selection_button.addSelectionListener(listener);
    }

    /**
     * No-op for selections without editable fields.
     */
    public void addStateChangedListener(Listener listener) { }

    public void removeStateChangedListener(Listener listener) { }

    // starts adding the selected engine when OK is pressed in the dialog
    protected abstract void beginEngineConnection(AddEngineDialog2 dialog);
}
