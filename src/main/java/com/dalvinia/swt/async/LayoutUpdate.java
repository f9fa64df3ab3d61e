/*
 * Re-lays out a composite when execute runs, either wholly or only along the path to one changed
 * control.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LayoutUpdate implements AsyncUpdateTarget
{

    public LayoutUpdate(Composite composite)
    {
        _composite = composite;
    }

    public LayoutUpdate(Composite composite, Control changed_control)
    {
        _composite = composite;
        _changed_control = changed_control;
    }

    public void execute()
    {
        if (_composite.isDisposed())
            return;

        // With no changed control, layout(true, true) flushes cached sizes and lays out every
        // descendant. Otherwise only the changed control's ancestors, up to this composite, are
        // laid out.
        if (_changed_control == null)
            _composite.layout(true, true);
        else
            _composite.layout(new Control[]
            { _changed_control });
    }

    private Composite _composite;
    private Control _changed_control;
}
