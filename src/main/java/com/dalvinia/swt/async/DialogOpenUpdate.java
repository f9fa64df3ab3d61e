/*
 * Opens or closes a JFace dialog when execute runs. The one-argument constructor opens it; passing
 * true as close closes it instead.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.dialogs.Dialog;

public class DialogOpenUpdate implements AsyncUpdateTarget
{

    public DialogOpenUpdate(Dialog dialog)
    {
        _dialog = dialog;
    }

    public DialogOpenUpdate(Dialog dialog, boolean close)
    {
        _dialog = dialog;
        _close = close;
    }

    public void execute()
    {
        if (_close)
        {
            _dialog.close();
        } else
        {
            // If the dialog is set to block on open, execute does not return until the dialog
            // closes.
            _dialog.open();
        }
    }

    private Dialog _dialog;
    private boolean _close = false;
}
