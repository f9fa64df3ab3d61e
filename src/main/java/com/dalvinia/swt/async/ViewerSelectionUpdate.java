/*
 * Defers replacing a viewer's selection; execute passes the stored selection straight to
 * setSelection when it runs.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;

public class ViewerSelectionUpdate implements AsyncUpdateTarget
{
    public ViewerSelectionUpdate(Viewer viewer, ISelection selection)
    {
        _viewer = viewer;
        _selection = selection;
    }
    
    public void execute()
    {
        _viewer.setSelection(_selection);        
    }

    private Viewer _viewer;
    private ISelection _selection;
}
