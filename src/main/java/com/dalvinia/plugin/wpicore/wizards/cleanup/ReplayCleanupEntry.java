/*
 * A cleanup item for one replay. remove asks the replay's parent to drop it, and the label is a
 * message formatted from the testcase name and the parent's name.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;

class ReplayCleanupEntry implements CleanupEntry
{
    private final HTTPTestCaseReplay _replay;
    
    protected ReplayCleanupEntry(HTTPTestCaseReplay replay) {
        _replay = replay;
    }
    
    @Override
    public void remove()
    {
        _replay.getParent().removeReplay(_replay);
    }

    public HTTPTestCaseReplay getReplay() {
        return _replay;
    }

    @Override
    public String toString() {
        return TextFactory.getText("ReplayCleanupEntry.name", new Object[] {_replay.getTestcase().getName(), _replay.getParent().getName()});
    }
}
