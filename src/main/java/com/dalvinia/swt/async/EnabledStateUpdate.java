/*
 * Each constructor sets only one target. execute then acts on that control or tool item, skips it
 * if it is disposed, and calls setEnabled only when the current state differs from the wanted one.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolItem;

/**
 * 
 * Sets an enabled state of a control or tool item on the SWT thread.
 *
 */
public class EnabledStateUpdate implements AsyncUpdateTarget
{

    public EnabledStateUpdate(Control composite, boolean enabled)
    {
        _control = composite;
        _enabled = enabled;
    }

    public EnabledStateUpdate(ToolItem toolitem, boolean enabled)
    {
        _toolitem = toolitem;
        _enabled = enabled;
    }

    public void execute()
    {
        if (_control != null)
        {
            if (_control.isDisposed())
                return;

            // Comparing first means a control already in the wanted state gets no setEnabled call
            // at all.
            if (_control.isEnabled() != _enabled)
                _control.setEnabled(_enabled);
        }

        if (_toolitem != null)
        {
            // This return also ends execute, but both constructors set only one target, so nothing
            // is skipped.
            if (_toolitem.isDisposed())
                return;

            if (_toolitem.isEnabled() != _enabled)
                _toolitem.setEnabled(_enabled);
        }
    }

    private Control _control;
    private ToolItem _toolitem;
    private boolean _enabled;

}
