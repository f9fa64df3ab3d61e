/*
 * Opens a DetailedErrorDialog for an error, either as a Runnable or as an update target, since
 * execute simply calls run.
 */
package com.dalvinia.swt.async;

import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.util.DetailedError;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.window.IShellProvider;

class DetailedErrorDialogUpdate implements Runnable, AsyncUpdateTarget
{
    public DetailedErrorDialogUpdate(IShellProvider sheller, DetailedError error)
    {
        // Both arguments are checked at construction, so a null fails here rather than later on
        // the display thread.
        Assert.isNotNull(sheller);        
        _sheller = sheller;
        
        Assert.isNotNull(error);        
        _error = error;
    }
    
    public void run()
    {
        // The shell is requested only when the dialog opens, so the parent is whatever the
        // provider returns at that moment.
        DetailedErrorDialog dialog = new DetailedErrorDialog(_sheller.getShell(), _error);
        dialog.open();
    }

    public void execute()
    {
        run();
    }
    
    private final IShellProvider _sheller;
    private final DetailedError _error;
}
