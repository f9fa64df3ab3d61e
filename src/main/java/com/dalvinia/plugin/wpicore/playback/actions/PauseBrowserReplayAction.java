/*
 * Toolbar action that asks the shared replayer to pause, enabled only while a real browser
 * selection is valid and a replay is running.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

public class PauseBrowserReplayAction extends PlaybackSelectionListenerAction
{
    public PauseBrowserReplayAction()
    {
        super (TextFactory.getText ("Pause"));
        setToolTipText (TextFactory.getText ("Pause"));
        // No size is passed to the image cache here, unlike in PauseReplayAction.
        setImageDescriptor (WPImageCache.getInstance().getImageDescriptor ("replay-pause.png"));
    }

    @Override
    public void run()
    {
        // Tell the replayer to pause.
        Replayer replayer = Replayer.getInstance();
        replayer.pause();
    }


    @Override
    public boolean updateSelection (IStructuredSelection selection)
    {
        AppState state = AppStateMonitor.getInstance().getState();
        // REPLAYING_PAUSED, IDLE and every other state besides the two listed return false,
        // whatever the selection.
        if (isCurrentRealBrowserSelectionValid()
         && (state == AppState.REPLAYING || state == AppState.REPLAYING_THINKING))
        {
            return true;
        }

        return false;
    }
}
