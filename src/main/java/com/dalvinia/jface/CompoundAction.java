/*
 * Combines several JFace actions into one: running it runs each sub-action in array order, and a
 * shared property listener keeps its enabled state in step with theirs.
 */
package com.dalvinia.jface;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

/**
 * JFace action that wraps 1 or more actions.
 */
public class CompoundAction
    extends Action
{
    public CompoundAction( IAction... actions )
    {
        // An empty array is rejected with an IllegalArgumentException from Assert.isLegal.
        Assert.isLegal( actions.length >= 1 );

        // The caller's array is kept as given, not copied.
        _subactions = actions;

        // The compound is enabled only when every sub-action is enabled. The state is computed
        // at construction and recomputed when a sub-action reports an ENABLED change.
        IPropertyChangeListener listener = new IPropertyChangeListener() {
            @Override
			public void propertyChange( PropertyChangeEvent event )
            {
                // Other property changes, such as text or image, are ignored.
                if ( IAction.ENABLED.equals( event.getProperty() ) )
                    updateEnabled();
            }
        };

        for( IAction action : _subactions )
        {
            action.addPropertyChangeListener( listener );
        }

        updateEnabled();
    }

    @Override
	public void run()
    {
        for( IAction action : _subactions )
        {
            action.run();
        }
    }

    @Override
	public void runWithEvent( Event evt )
    {
        for( IAction action : _subactions )
        {
            // The same event object is handed to each sub-action in turn.
            action.runWithEvent( evt );
        }
    }

    /**
     * The scan stops at the first disabled sub-action: with three actions where the second is
     * disabled, the third is never checked and the compound becomes disabled.
     */
    void updateEnabled()
    {
        for( IAction action : _subactions )
        {
            if ( !action.isEnabled() )
            {
                setEnabled( false );
                return;
            }
        }

        setEnabled( true );
    }

    private final IAction[] _subactions;
}
