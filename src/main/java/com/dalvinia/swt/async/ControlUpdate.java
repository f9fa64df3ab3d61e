package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Control;

/**
 * Mutate a Control/Composite on the SWT thread.
 * 
 * . Uses a boolean wrapper for the visibility so that a null value means
 * don't set anything.
 * 
 */
class ControlUpdate implements AsyncUpdateTarget
{

    ControlUpdate(final Control control)
    {
        // Rejects null at once instead of failing later on the UI thread.
        if (control == null)
            throw new NullPointerException();

        _control = control;
    }

    /**
     * Redraw the control when executed.
     */
    public void performRedraw(boolean redraw)
    {
        _redraw = redraw;
    }

    /**
     * Once set, the visibility cannot be returned to null, which means leave unchanged.
     */
    public void setVisibility(boolean visibility)
    {
        _visibility = visibility;
    }

    public void execute()
    {
        if (_control.isDisposed())
            return;
        
        // Unboxing happens only after the null check.
        if(_visibility != null)
            _control.setVisible(_visibility);

        if (_redraw)
            _control.redraw();
    }

    private final Control _control;
    /**
     * The fields are volatile so that values set on another thread are seen by the thread that
     * runs execute.
     */
    private volatile Boolean _visibility = null;
    private volatile boolean _redraw = false;

}
