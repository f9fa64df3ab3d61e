/*
 * Adapts a workbench action delegate so it can be used wherever a JFace Action is expected,
 * passing this wrapper as the action on every forwarded run. A delegate that also acts as a menu
 * creator becomes this action's drop-down menu source.
 */
package com.dalvinia.jface;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IActionDelegate2;

/**
 * Wrapper that allows IActionDelegate's to be used in place of
 * Action's.  Also supports IMenuCreator.
 */
public class ActionDelegateWrapper
    extends Action
{
    public ActionDelegateWrapper( IActionDelegate act )
    {
        Assert.isNotNull( act );
        _target = act;

        // Only the extended delegate interface has an init hook, so only such delegates see this
        // wrapper before any run.
        if ( act instanceof IActionDelegate2 )
        {
            ((IActionDelegate2)act).init( this );
        }

        if ( act instanceof IMenuCreator )
        {
            setMenuCreator( (IMenuCreator)act );
        }
    }

    public void run()
    {
        _target.run( this );
    }

    public void runWithEvent( Event event )
    {
        // Only the extended delegate interface accepts the SWT event; for the plain interface the
        // base Action handling applies.
        if ( _target instanceof IActionDelegate2 )
        {
            ((IActionDelegate2)_target).runWithEvent( this, event );
        }
        else
        {
            super.runWithEvent( event );
        }
    }

    private final IActionDelegate _target;
}
