/*
 * Stops an in-progress replay, and is enabled only while a replay is running and a valid testcase
 * is selected.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An action to stop a replay
 */
public class StopReplayAction extends PlaybackSelectionListenerAction {
    /**
     * Simple constructor.
     * @param size the size of the icon to display
     */
    public StopReplayAction(int size) {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "replay-stop.png"));
    }

    @Override
    public void run() {
        StopAction.stopReplaying();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        AppState s = AppStateMonitor.getInstance().getState();
        // Enabled in any of the three replaying states, including paused and thinking, provided
        // the base class reports a valid testcase selection.
        if (isCurrentTestcaseSelectionValid() && (s == AppState.REPLAYING || s == AppState.REPLAYING_PAUSED || s == AppState.REPLAYING_THINKING)) {
            return true;
        } else {
            return false;
        }
    }
}
