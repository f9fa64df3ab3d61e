/*
 * Tells a ColumnManager that its content changed when execute runs, with no checks of its own.
 */
package com.dalvinia.swt.async;

import com.dalvinia.swt.ColumnManager;

public class ContentChangedUpdate implements AsyncUpdateTarget
{

    public ContentChangedUpdate(ColumnManager manager)
    {
        _manager = manager;
    }

    public void execute()
    {
        _manager.contentChanged();
    }

    private ColumnManager _manager;
}
