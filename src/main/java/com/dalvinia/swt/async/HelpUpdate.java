package com.dalvinia.swt.async;

import org.eclipse.ui.PlatformUI;

/**
 * Display a help topic through the workbench help system.
 *
 */
public class HelpUpdate implements AsyncUpdateTarget
{

    /**
     * The help id is passed to the workbench unchecked.
     */
    public HelpUpdate(String help_id)
    {
        _help_id = help_id;
    }

    public void execute()
    {
        // The workbench help system is looked up when the update runs.
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(_help_id);
    }

    private String _help_id;
}
