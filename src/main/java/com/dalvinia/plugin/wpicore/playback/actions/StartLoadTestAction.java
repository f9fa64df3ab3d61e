/*
 * Starts a load test right away when the selection holds a valid load profile. Enablement comes
 * from the shared playback base class checks, and running hands the selected profile and
 * repository to a delegate bound to the active window.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.playback.StartLoadTestActionDelegate;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

/**
 * An action to start a load test
 */
public class StartLoadTestAction extends PlaybackSelectionListenerAction {
    /**
     * Simple constructor.
     * @param size the size of the icon to display
     */
    public StartLoadTestAction(int size) {
        super(TextFactory.getText("Start_Load_Test"));
        this.setToolTipText(TextFactory.getText("Start_Load_Test"));
        // The size argument picks which size of the play icon is loaded.
        setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "play-all.png"));
    }

    @Override
    public void run() {
        StartLoadTestActionDelegate action = new StartLoadTestActionDelegate();
        // The delegate is given the active window before its run is called.
        action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
        // The selection is read twice here, once for the profile and once for the repository.
        action.run(getLoadProfileSelection().getLoadProfile(), getLoadProfileSelection().getRepository());
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        if (!super.updateSelection(selection)) {
            return false;
        }

        // This is reached only when the base selection check has passed.
        return super.isLoadTestSelectionValid();
    }
}
