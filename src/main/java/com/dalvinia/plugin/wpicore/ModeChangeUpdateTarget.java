/*
 * Schedules the window title refresh and a view refresh that follow an application mode change;
 * ModeChangeListener hands this target to the async updater, which runs execute later.
 */
package com.dalvinia.plugin.wpicore;

import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.WorkbenchTitleManager;
import com.dalvinia.swt.async.AsyncUpdateTarget;

class ModeChangeUpdateTarget implements AsyncUpdateTarget
{
    final ModeChangeListener owner;
    
    ModeChangeUpdateTarget( ModeChangeListener owner )
    {
        this.owner = owner;
    }
    
    public void execute()
    {
        //refresh the window title and views to reflect the new mode
        WorkbenchTitleManager.getInstance().updateWindowTitle();
        RefreshManager.getInstance().refreshSoon();
    }
}
