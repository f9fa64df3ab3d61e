package com.dalvinia.jface;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate;

/**
 * Base class for implementing a drop-down selection action.
 */
public abstract class DropDownSelectionAction
    extends BaseMenuCreator
    implements IWorkbenchWindowPulldownDelegate,
        IActionDelegate2    // support passing the event to allow context sensitive menus
{
    //
    // IWorkbenchWindowActionDelegate
    //

    public void run( IAction action )
    {
    }

    /**
     * A null event shows nothing. Otherwise the menu is cached for the event's widget and then
     * shown.
     */
    public void runWithEvent( IAction action, Event event )
    {
        if ( event == null )
            return;

        Menu menu = getMenu( event.widget );

        menu.setVisible( true );
    }
}
