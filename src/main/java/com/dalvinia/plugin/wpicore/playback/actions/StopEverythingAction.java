/*
 * Combines the three stop actions into one. Running it calls all three stop operations. It is
 * enabled whenever any of three private delegate actions would be enabled for the same selection.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Stops all activities: load tests, recordings and replays.
 */
public class StopEverythingAction extends PlaybackSelectionListenerAction {
    /**
     * Constructor
     * @param size the size of the icon to display
     */
    public StopEverythingAction(int size) {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "replay-stop.png"));
    }

    @Override
    public void run() {
        // All three stops are called every time in this order, whichever activity is actually
        // running.
        StopAction.stopLoadTest();
        StopAction.stopRecording();
        StopAction.stopReplaying();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        boolean result = false;
        // The non-short-circuit |= means every delegate's updateSelection is called, even after
        // one has already returned true.
        result |= _stop_loadtest.updateSelection(selection);
        result |= _stop_recording.updateSelection(selection);
        result |= _stop_replay.updateSelection(selection);
        return result;
    }

    /**
     * These delegates are used only to decide enablement; their run methods are never called here.
     */
    private StopLoadtestAction _stop_loadtest = new StopLoadtestAction();
    private StopRecordingAction _stop_recording = new StopRecordingAction();
    /**
     * Built with icon size 24.
     */
    private StopReplayAction _stop_replay = new StopReplayAction(24);
}
