/*
 * Defers activating a shell: execute forces it active only when the flag was true, and skips it
 * once the shell is disposed.
 */
package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Shell;

public class ShellUpdate implements AsyncUpdateTarget
{
    public ShellUpdate(Shell shell, boolean activate)
    {
        _shell = shell;
        _activate = activate;
    }
    
    public void execute()
    {
        if (_shell.isDisposed()) return;
        
        if (_activate)
        {
            _shell.forceActive();
        }
    }
    
    private Shell _shell;
    private boolean _activate;    
}
