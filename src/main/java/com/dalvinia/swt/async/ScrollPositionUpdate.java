/*
 * Defers scrolling a ScrolledComposite so that a given child control comes into view; execute
 * skips it if the scroller was disposed in the meantime.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Control;

public class ScrollPositionUpdate implements AsyncUpdateTarget
{
    public ScrollPositionUpdate(ScrolledComposite scroller, Control control_to_show)
    {
        _scroller = scroller;
        _control_to_show = control_to_show;
    }

    public void execute()
    {
        if (_scroller.isDisposed()) return;
        _scroller.showControl(_control_to_show);
    }
    
    private ScrolledComposite _scroller;
    private Control _control_to_show;
}
