package com.dalvinia.plugin.wpicore.view.engines;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 *  Helper that enables a button of the EnginesView depending on the selection in the engine table.
 */
abstract class EngineSelectionHelper extends SelectionAdapter
{
    final Button _button;
    final EngineTable _table;
    
    EngineSelectionHelper(Button button, EngineTable table)
    {
        _button = button;
        _table = table;
        // Registering in the constructor wires the click handler just by creating the helper. Two
        // helpers on one button would both run on each click.
        _button.addSelectionListener(this);
    }
    
    protected StructuredSelection getSelection()
    {
        // The cast assumes the viewer always reports a StructuredSelection.
        return (StructuredSelection)_table.getViewer().getSelection();
    }

    /**
     * Implemented by subclasses.
     */
    protected abstract boolean canOperateOnSelection();
    
    /**
     * Implemented by subclasses.
     */
    public abstract void widgetSelected(SelectionEvent evt);
    
    void updateEnableState(boolean table_is_modifiable)
    {
        // Both conditions must hold: a read-only table disables the button whatever is selected.
        _button.setEnabled(table_is_modifiable && canOperateOnSelection());
    }
}
