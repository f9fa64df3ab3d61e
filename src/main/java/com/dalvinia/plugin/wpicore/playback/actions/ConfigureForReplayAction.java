/*
 * Opens the replay configuration wizard for the root test case of the current selection. The
 * action is enabled only while the application is idle and the current test case selection is
 * valid. run gives up silently when the selection, its root test case or its repository is
 * missing.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.wizards.configurator.OpenConfigurationWizardAction;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class ConfigureForReplayAction extends PlaybackSelectionListenerAction
{
    public ConfigureForReplayAction (int iconsize)
    {
        super (TextFactory.getText ("Configure_for_Replay..."));
        WPImageCache images = WPImageCache.getInstance();
        setImageDescriptor (images.getImageDescriptor (iconsize, "configure-for-replay.png"));
        setToolTipText (TextFactory.getText ("Configure_for_Replay.tip"));
    }

    public void run()
    {
        ISingleTestcaseMultipleElementsSelection sel = getHTTPTestcaseSelection();
        if (sel == null)
            return;

        // Only the root test case is used, even when several elements inside it are selected.
        HTTPTestCase testcase = sel.getRootTestcase();
        Repository repo = sel.getRepository();
        if (testcase == null || repo == null)
            return;

        TestcaseSelection tc = new TestcaseSelection (testcase, repo, null);
        // The wizard is parented through the workbench's modal dialog shell provider.
        Dialog wiz = OpenConfigurationWizardAction.createWizard (tc, PlatformUI.getWorkbench().getModalDialogShellProvider());
        wiz.open();
    }

    public boolean updateSelection (IStructuredSelection selection)
    {
        // Any state other than IDLE, such as RECORDING or REPLAYING, disables the action before
        // the selection is checked.
        if (AppStateMonitor.getInstance().getState() != AppState.IDLE)
            return false;

        if (isCurrentTestcaseSelectionValid())
            return true;
        else
            return false;
    }
}
