/*
 * Defers setting the tooltip text of either a control or a tool item; execute uses the control
 * when one was given and skips the change if the chosen widget is disposed.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolItem;

public class TooltipUpdate implements AsyncUpdateTarget
{
    public TooltipUpdate(Control control, String text)
    {
        _control = control;
        _text = text;
    }
 
    public TooltipUpdate(ToolItem item, String text)
    {
        _item = item;
        _text = text;
    }
    
    public void execute()
    {
        if (_control != null)
        {
            if (_control.isDisposed()) return;
            _control.setToolTipText(_text);
        }
        else
        {
            if (_item.isDisposed()) return;
            _item.setToolTipText(_text);
        }
    }
    
    private Control _control;
    private ToolItem _item;
    private String _text;    
}
