/*
 * Remember-choice dialog shown before switching to sequential viewing of testcase steps. A
 * checkbox, checked by default, decides whether OK also activates the ordered viewer and clears
 * its sort. A remembered choice is encoded so that OK with clearing is stored as code 3. When read
 * back, code 3 maps to OK (1) and sets the checkbox state again. isShowingSequentially lets
 * callers test whether the switch is already in effect.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for warning the user that he/she is switching to sequential viewing
 * of testcase steps, and perhaps switching away from a custom sort order.
 */
public class ShowSequentialStepsDialog extends RememberChoiceDialog
{
    public ShowSequentialStepsDialog (Shell s, TestcaseEditorPane editor)
    {
        super (s, CLASS_NAME);
        _editor = editor;
    }

    /**
     * True only when the selected viewers include the ordered viewer factory and no sorter is
     * active.
     */
    public static boolean isShowingSequentially (TestcaseEditorPane editor)
    {
        StackedSelectableUrlViewer viewer = editor.getSelectableViewer ();
        if (viewer.getSelectedViewer ().contains (editor.getOrderedViewerFactory ())
            && viewer.getCurrentSorter () == null)
        {
            return true;
        }
        return false;
    }

    @Override protected void addAdditionalControls (Composite parent,
                                                    int horizontal_indent)
    {
        _clear_sort_button = new Button (parent, SWT.CHECK);
        // The checkbox starts from _clear_sort_selected, which defaults to true or comes from a
        // remembered choice.
        _clear_sort_button.setSelection (_clear_sort_selected);
        _clear_sort_button.setText (TextFactory.getText ("ShowSequentialStepsDialog.clear_sort")); //$NON-NLS-1$
        _clear_sort_button.addListener (SWT.Selection, new Listener ()
        {
            @Override public void handleEvent (Event event)
            {
                // performOkAction and getActionToRemember read this field, not the button.
                _clear_sort_selected = _clear_sort_button.getSelection ();
            }
        });
        GridData data = new GridData (SWT.FILL, SWT.CENTER, false, false);
        data.horizontalIndent = horizontal_indent;
        data.verticalIndent = 10;
        _clear_sort_button.setLayoutData (data);
    }

    @Override protected int getDetailMessageWidth ()
    {
        // Fixed width of 500 for the detail message area.
        return 500;
    }

    @Override protected void performOkAction ()
    {
        // With the box unchecked, OK performs nothing here.
        if (_clear_sort_selected == false)
        {
            return;
        }
        StackedSelectableUrlViewer viewer = _editor.getSelectableViewer ();
        viewer.setActiveViewer (_editor.getOrderedViewerFactory ());
        viewer.clearSort ();
    }

    @Override protected int getActionToRemember (int action)
    {
        // For example, OK with the box checked is remembered as 3, while OK with it unchecked
        // falls through to the superclass mapping.
        if (action == 1 && _clear_sort_selected)
        {
            // Remember clearing the sort, not just switching viewers:
            return ACTION_OK_AND_SORT;
        }
        return super.getActionToRemember (action);
    }

    @Override protected int getRememberedAction (int action)
    {
        // Restoring code 3 sets the checkbox flag to true; any other remembered code sets it to
        // false.
        _clear_sort_selected = action == ACTION_OK_AND_SORT;
        if (_clear_sort_selected)
        {
            // Our overall action is the 'OK' part of our remembered action:
            return 1;
        }
        return super.getRememberedAction (action);
    }

    @Override protected boolean isRememberCancelAllowed ()
    {
        // A cancel choice cannot be remembered, so the dialog reappears after a cancel.
        return false;
    }

    boolean _clear_sort_selected = true;
    Button _clear_sort_button;

    private final TestcaseEditorPane _editor;
    /**
     * Custom remembered-action code for OK plus clearing the sort.
     */
    private static final int ACTION_OK_AND_SORT = 3;
    /**
     * Key passed to the superclass under which the remembered choice is stored.
     */
    private static final String CLASS_NAME = "c.w.p.w.e.t.t.ShowSequentialStepsDialog"; //$NON-NLS-1$
}
