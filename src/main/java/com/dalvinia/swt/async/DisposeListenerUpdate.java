/*
 * Adds or removes a DisposeListener on a control when execute runs, with the add flag choosing
 * which.
 */
package com.dalvinia.swt.async;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;

import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Control;

public class DisposeListenerUpdate implements AsyncUpdateTarget
{

    public DisposeListenerUpdate(Control control, DisposeListener listener,
            boolean add)
    {
        _control = control;
        _listener = listener;
        _add = add;
    }

    public void execute()
    {
        // A disposed control is left untouched, so after disposal neither adding nor removing
        // happens.
        if (_control.isDisposed())
            return;

        if (_add)
        {
            _control.addDisposeListener(_listener);

            if (_debug_updater)
                Debug.log
                        .out("DisposeListenerUpdate.execute() - Added DisposeListener");
        } else
        {
            _control.removeDisposeListener(_listener);

            if (_debug_updater)
                Debug.log
                        .out("DisposeListenerUpdate.execute() - removed DisposeListener");
        }
    }

    private Control _control;
    private DisposeListener _listener;
    private boolean _add;
    
    /**
     * Shared debug switch from the "AsyncUpdater.updates" property; when true, each add or remove
     * is logged.
     */
    public static boolean _debug_updater = DebugProperties.getDebugState("AsyncUpdater.updates");
}
