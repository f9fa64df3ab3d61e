package com.dalvinia.swt.async;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.dalvinia.plugin.wpicore.view.ViewManager;

/**
 * Ask the ViewManager to show the error view for a replay.
 * 
 */
public class ErrorViewUpdate implements AsyncUpdateTarget
{

    /**
     * The replay is only passed along to the ViewManager when the update runs.
     */
    public ErrorViewUpdate(HTTPTestCaseReplay replay)
    {
        _replay = replay;
    }

    public void execute()
    {
        // The singleton is looked up at execution time. There is no disposal check.
        ViewManager.getInstance().showErrorView(_replay);
    }

    private HTTPTestCaseReplay _replay;
}
