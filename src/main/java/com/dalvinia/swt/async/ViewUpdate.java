/*
 * Defers hiding or showing a workbench view in a window's active page. Both constructors are
 * private, so instances come only from the two static factories. An instance holding a view part
 * hides it; otherwise execute shows the view by its id.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class ViewUpdate implements AsyncUpdateTarget
{
    private ViewUpdate(IWorkbenchWindow window, IViewPart view)
    {
        _window = window;
        _view = view;
    }

    private ViewUpdate(IWorkbenchWindow window, String id)
    {
        _window = window;
        _view_id = id;        
    }    

    public void execute()
    {
        if (_view != null)
        {
            _window.getActivePage().hideView( _view );        
        }
        else
        {
            try
            {
                // VIEW_CREATE creates the view without bringing it to the front or activating it;
                // a failure to create it is logged and not rethrown.
                _window.getActivePage().showView( _view_id, null, IWorkbenchPage.VIEW_CREATE );                
            }
            catch (PartInitException e)
            {
                Debug.log.out("ViewUpdate.execute()", e);
            }
        }
    }
    
    public static ViewUpdate hideView(IWorkbenchWindow window, IViewPart view)
    {
        return new ViewUpdate(window, view);
    }

    public static ViewUpdate showView(IWorkbenchWindow window, String id)
    {
        return new ViewUpdate(window, id);
    }
    
    private IWorkbenchWindow _window;
    private IViewPart _view;
    private String _view_id;    
}
