/*
 * Stops an active recording, and is enabled only while the application state is RECORDING.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An action to stop recording
 */
public class StopRecordingAction extends PlaybackSelectionListenerAction {
    /**
     * Simple constructor.
     */
    public StopRecordingAction() {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("replay-stop.png"));
    }

    @Override
    public void run() {
        StopAction.stopRecording();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        AppState s = AppStateMonitor.getInstance().getState();
        // Only RECORDING counts; no other state enables the action, and the selection argument
        // plays no part.
        if (s == AppState.RECORDING) {
            return true;
        } else {
            return false;
        }
    }
}
