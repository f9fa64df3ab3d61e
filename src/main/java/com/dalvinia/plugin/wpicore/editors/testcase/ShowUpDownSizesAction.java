/*
 * Check action that switches between showing the send and receive size columns individually and
 * showing a single total size column. It does this by driving the column visibility actions from
 * the editor's ColumnPreferenceHandler. setEditor binds it to a TestcaseEditor2; if that editor's
 * pane is not yet loaded, a PendingEditorInitializer retries on the next selection change. A
 * property listener on the individual column actions keeps this action's check state in step.
 * _dispatching_event mutes that listener while run itself toggles the columns. reset, called from
 * setEditor and dispose, detaches the listeners and the pending initializer.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorPart;

/**
 * Show the upload/download sizes individually or in one aggregated
 * total column.
 */
class ShowUpDownSizesAction extends Action
{
    public ShowUpDownSizesAction ()
    {
        super (TextFactory.getText ("ShowUpDownSizesAction.title"), Action.AS_CHECK_BOX);    //$NON-NLS-1$
        setImageDescriptor (WPImageCache.getInstance ()
                .getImageDescriptor ("arrows.gif")); //$NON-NLS-1$
    }
    
    @Override
    public void run ()
    {
        // Checked shows the send and receive columns and hides the total column; unchecked does
        // the reverse.
        boolean showindividual = isChecked ();
        try
        {
            // Makes the listener ignore the check changes that run itself causes; the finally
            // block clears the flag even if a column action throws.
            _dispatching_event = true;
            for (IAction action : _individual_columns)
            {
                setActionState (action, showindividual);
            }
            setActionState (_total_column, showindividual == false);
        }
        finally
        {
            _dispatching_event = false;
        }
    }
    
    /**
     * Checked only if every enabled individual column is checked; disabled columns are ignored.
     * For example, send checked and receive unchecked gives false, and if both are disabled the
     * result is true. Returns without change when no editor is bound.
     */
    void resetCheckedState ()
    {
        if (_individual_columns == null)
        {
            return;
        }
        boolean checked = true;
        for (IAction action : _individual_columns)
        {
            if (action.isEnabled ())
            {
                checked = checked && action.isChecked ();
            }
        }
        setChecked (checked);
    }
    
    private static void setActionState (IAction action, boolean checked)
    {
        // Skips actions that are already in the wanted state, so a column action is not run twice.
        if (action.isChecked () == checked)
        {
            return;
        }
        action.setChecked (checked);
        // A disabled column action gets its check state changed but is not run.
        if (action.isEnabled ())
        {
            action.run ();
        }
    }
    
    public void dispose()
    {
        reset ();
    }
    
    /**
     * Must run before rebinding, so listeners are not added twice to the same column actions and
     * any pending selection listener is removed.
     */
    private void reset()
    {
        if (_individual_columns != null)
        {
            for (IAction action : _individual_columns)
            {
                action.removePropertyChangeListener (_check_listener);
            }
            _individual_columns = null;
        }
        _total_column = null;
        if (_pending_editor != null)
        {
            _pending_editor.dispose ();
            _pending_editor = null;
        }
    }
    
    public void setEditor (IEditorPart editor)
    {
        reset ();
        
        // The action stays disabled unless all three column actions are found.
        boolean valid = false;
        if (editor instanceof TestcaseEditor2)
        {
            TestcaseEditor2 tceditor = (TestcaseEditor2)editor;
            TestcaseEditorPane editpane = tceditor.getEditingPane ();
            // The pane is not loaded yet, so binding is retried later and the action stays
            // disabled meanwhile.
            if (editpane == null)
            {
                // Set the action state later, after the editpane loads:
                _pending_editor = new PendingEditorInitializer (tceditor);
            }
            else
            {
                ColumnPreferenceHandler columns =
                        tceditor.getPreferenceManager ().getColumnHandler (); 
                IAction upsize = columns.getVisibilityAction (TestcaseElementSizeType.SEND._property_name);
                IAction downsize = columns.getVisibilityAction (TestcaseElementSizeType.RECEIVE._property_name);
                IAction totalsize = columns.getVisibilityAction (TestcaseElementSizeType.TOTAL._property_name);
                // All three visibility actions are needed; if any is missing, the action stays
                // disabled.
                if (upsize != null && downsize != null && totalsize != null)
                {
                    valid = true;
                    _individual_columns = new IAction[] { upsize, downsize };
                    _total_column = totalsize;
                    for (IAction action : _individual_columns)
                    {
                        action.addPropertyChangeListener (_check_listener);
                    }
                    // Derives the initial check state from the current column visibility.
                    resetCheckedState ();
                }
            }
        }
        setEnabled (valid);
    }
    
    /**
     * Waits for a selection change on the editor's site, then calls setEditor again. That call's
     * reset disposes this initializer, and a new one is created if the pane is still null.
     */
    private class PendingEditorInitializer implements ISelectionChangedListener
    {
        private final TestcaseEditor2 _editor;
        
        PendingEditorInitializer (TestcaseEditor2 editor)
        {
            _editor = editor;
            getSelectionProvider ().addSelectionChangedListener (this);
        }
        
        private ISelectionProvider getSelectionProvider ()
        {
            return _editor.getSite ().getSelectionProvider ();
        }
        
        @Override
        public void selectionChanged (SelectionChangedEvent event)
        {
            // Calls the enclosing action's setEditor, not a method of this listener.
            setEditor (_editor);
        }
        
        public void dispose ()
        {
            getSelectionProvider ().removeSelectionChangedListener (this);
        }
    }
    
    private final IPropertyChangeListener _check_listener = new IPropertyChangeListener ()
    {
        public void propertyChange (PropertyChangeEvent event)
        {
            if (_dispatching_event)
            {
                return;
            }
            // Only CHECKED changes affect the aggregate state; other property changes are ignored.
            if (IAction.CHECKED.equals (event.getProperty ()))
            {
                resetCheckedState ();
            }
        }
    };
    
    /**
     * True only while run is changing column states.
     */
    boolean _dispatching_event = false;
    private PendingEditorInitializer _pending_editor = null;
    /**
     * Holds the send and receive visibility actions, or null when unbound.
     */
    private IAction[] _individual_columns;
    private IAction _total_column;
}
