/*
 * Push-button menu action that calls resetDatasetState on the ReplayView it was built with each
 * time it runs.
 */
package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.action.Action;

class ResetDatasetStateAction extends Action
{
    public ResetDatasetStateAction(String label, String tooltip, ReplayView view)
    {
        super(label, AS_PUSH_BUTTON);
        setToolTipText(tooltip);
        _view = view;
    }

    public void run() { _view.resetDatasetState(); }

    private ReplayView _view;
}
