/*
 * Menu creator that hands the work to a prebuilt JFace MenuManager. A Control gets a context menu
 * from the manager, and a parent Menu has the manager's contributions appended. Disposing the
 * creator disposes the manager.
 */
package com.dalvinia.jface;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 * Simple IMenuCreator implementation that delegates to an 
 * already populated MenuManager.
 */
public class MenuManagerMenuCreator
    implements IMenuCreator
{
    public MenuManagerMenuCreator( MenuManager manager )
    {
        _manager = manager;
    }

    //
    // IMenuCreator
    //

    public void dispose()
    {
        _manager.dispose();
    }

    public Menu getMenu( Control parent )
    {
        return _manager.createContextMenu( parent );
    }

    public Menu getMenu( Menu parent )
    {
        Debug.log.out( "MenuManagerMenuCreator - unexpected use within a parent menu (manager should have been added directly)" );
        // Filling at the current item count appends after the parent's existing items.
        _manager.fill( parent, parent.getItemCount() );
        return _manager.getMenu();
    }

    private MenuManager         _manager;
}
