/*
 * View action delegate: init casts and stores the StatusView it is contributed to, and run asks
 * that view to bring the File Save panel forward, which the view does on the display thread;
 * before init, run does nothing.
 */
package com.dalvinia.plugin.wpicore.status;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Action delegate to show the File Save status.
 * 
 */
public class ShowFileSaveAction implements IViewActionDelegate
{
    private StatusView _view;

    public void dispose()
    {
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    public void init(IViewPart view)
    {
        // The cast throws ClassCastException if this action is contributed to any view other than
        // StatusView.
        _view = (StatusView)view;
    }

    public void run(IAction action)
    {
        if( _view != null )
        {
            _view.showFileSave();
        }
    }
}
