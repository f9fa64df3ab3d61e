/*
 * Shows or hides a single column through a ColumnManager when execute runs.
 */
package com.dalvinia.swt.async;

import com.dalvinia.swt.ColumnManager;

public class ColumnShowUpdate implements AsyncUpdateTarget
{

    public ColumnShowUpdate(ColumnManager manager, int column, boolean show)
    {
        _manager = manager;
        _column = column;
        _show = show;
    }

    public void execute()
    {
        // The manager takes arrays of column indexes, so the single index is wrapped in a
        // one-element array; no disposal check is made here.
        int[] columns = new int[1];
        columns[0] = _column;

        if (_show)
        {
            _manager.showColumns(columns);
        } else
        {
            _manager.hideColumns(columns);
        }
    }
    
    private ColumnManager _manager;
    private int _column;
    private boolean _show;

}
