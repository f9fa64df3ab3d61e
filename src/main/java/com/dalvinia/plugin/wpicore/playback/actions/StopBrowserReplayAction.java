/*
 * Stops an in-progress browser replay, and is enabled only while a replay is running and a
 * real-browser selection is valid.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Unlike StopReplayAction, this requires a valid real-browser selection rather than a valid
 * testcase selection.
 */
public class StopBrowserReplayAction extends PlaybackSelectionListenerAction {
    /**
     * Simple constructor.
     */
    public StopBrowserReplayAction() {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("replay-stop.png"));
    }

    @Override
    public void run() {
        StopAction.stopReplaying();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // The selection argument is not read and super.updateSelection is not called; enablement
        // comes from the app state and the base class's real-browser check.
        AppState s = AppStateMonitor.getInstance().getState();
        // Running, paused and thinking all count as replaying, so the action also stays enabled
        // while a replay is paused.
        if (isCurrentRealBrowserSelectionValid() && (s == AppState.REPLAYING || s == AppState.REPLAYING_PAUSED || s == AppState.REPLAYING_THINKING)) {
            return true;
        } else {
            return false;
        }
    }
}
