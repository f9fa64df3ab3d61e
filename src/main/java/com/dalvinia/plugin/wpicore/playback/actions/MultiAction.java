/*
 * An action that stands in for one target action at a time. run forwards to the target, and
 * enablement, text and image are copied from it. A property change listener on the current target
 * keeps those copies up to date, and setAction moves that listener whenever the target is
 * replaced.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class MultiAction<Action_T extends IAction>
    extends Action
{
    public MultiAction()
    {
        _target_action = null;
    }

    @SuppressWarnings("unchecked")
    public MultiAction (IAction default_action)
    {
        setAction ((Action_T) default_action);
    }

    @Override
    public void run()
    {
        // A target must already be set, through the one-argument constructor or setAction.
        _target_action.run();
    }


    public Action_T getAction()
    {
        return _target_action;
    }


    public void setAction (Action_T new_action)
    {
        // Detaching first keeps the old target from overwriting this action's properties.
        unsetAction (_target_action);

        _listener = new IPropertyChangeListener()
        {
            public void propertyChange (PropertyChangeEvent evt)
            {
                setPropertiesFromTarget();
            }
        };
        _target_action = new_action;
        _target_action.addPropertyChangeListener (_listener);
        // The properties are copied once now so they match the new target before it fires any
        // change.
        setPropertiesFromTarget();
    }

    private void unsetAction (Action_T old_action)
    {
        if (old_action == null)
            return;
        old_action.removePropertyChangeListener (_listener);
        _listener = null;
    }


    private void setPropertiesFromTarget()
    {
        setEnabled (_target_action.isEnabled());
        setText (_target_action.getText());
        setImageDescriptor (_target_action.getImageDescriptor());
    }

    private Action_T _target_action = null;
    private IPropertyChangeListener _listener;
}
