/*
 * Stops a running load test, and is enabled only while the application state is LOADTESTING.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * An action to stop a load test
 */
public class StopLoadtestAction extends PlaybackSelectionListenerAction {
    /**
     * Simple constructor.
     */
    public StopLoadtestAction() {
        super(TextFactory.getText("Stop"));
        setToolTipText(TextFactory.getText("Stop"));
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("replay-stop.png"));
    }

    @Override
    public void run() {
        StopAction.stopLoadTest();
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // The selection is ignored, and the base class check is not consulted.
        if (AppStateMonitor.getInstance().getState() == AppState.LOADTESTING) {
            return true;
        } else {
            return false;
        }
    }
}
