/*
 * Pauses the shared replayer. The button is enabled only while the current test case selection is
 * valid and the state is REPLAYING or REPLAYING_THINKING.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Action for pausing replay.
 */
public class PauseReplayAction extends PlaybackSelectionListenerAction
{
    /**
     * The size argument is passed to the image cache together with the pause icon file name.
     */
    public PauseReplayAction (int size)
    {
        super (TextFactory.getText ("Pause"));
        setToolTipText (TextFactory.getText ("Pause"));
        setImageDescriptor (WPImageCache.getInstance().getImageDescriptor (size, "replay-pause.png"));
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
        // This is the same state rule as the browser pause action, but checked against the test
        // case selection instead of a real browser selection; for example, REPLAYING_PAUSED
        // returns false.
        if (isCurrentTestcaseSelectionValid()
         && (state == AppState.REPLAYING || state == AppState.REPLAYING_THINKING))
        {
            return true;
        }

        return false;
    }
}
