/*
 * Sets a control's foreground color when execute runs, and does nothing if the control is
 * disposed.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

public class ForegroundColorUpdate implements AsyncUpdateTarget
{

    public ForegroundColorUpdate(Control composite, Color color)
    {
        _control = composite;
        _color = color;
    }

    public void execute()
    {
        if (_control.isDisposed())
            return;

        // In SWT, a null color restores the control's default foreground.
        _control.setForeground(_color);
    }

    private Control _control;
    private Color _color;

}
