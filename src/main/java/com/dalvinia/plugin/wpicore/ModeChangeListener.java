package com.dalvinia.plugin.wpicore;

import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationModeListener;
import com.dalvinia.swt.async.AsyncUpdater;

final class ModeChangeListener implements ApplicationModeListener
{
    /**
     * The new mode value is not passed on. All UI updates are posted through the async updater.
     */
    public void modeChanged( ApplicationMode.Mode mode )
    {
        //schedule the UI updates for the new mode through the async updater
        AsyncUpdater.getInstance().schedule( new ModeChangeUpdateTarget( ModeChangeListener.this ) );
    }
}
