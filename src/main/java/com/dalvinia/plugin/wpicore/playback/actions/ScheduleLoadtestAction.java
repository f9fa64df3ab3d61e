/*
 * Enables scheduling only when the selection resolves to one load profile. When run, it preflights
 * that profile and its repository. A failed preflight is handed to ReplayStatusCheck and the run
 * ends there. Otherwise a start command bound to the active workbench window is wrapped in a
 * scheduling dialog, and that dialog is opened.
 */
package com.dalvinia.plugin.wpicore.playback.actions;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.plugin.wpicore.playback.ScheduledCommandDialog;
import com.dalvinia.plugin.wpicore.playback.StartLoadTestCommand;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * An action to schedule a load test for future execution
 */
public class ScheduleLoadtestAction extends BaseSelectionListenerAction {
    /**
     * Simple constructor.
     */
    public ScheduleLoadtestAction() {
        super(TextFactory.getText("ScheduleLoadtestAction.name"));
    }

    @Override
    public boolean updateSelection(IStructuredSelection selection) {
        // The base class check comes first; if it rejects the selection, nothing is resolved and
        // the action stays disabled.
        if (!super.updateSelection(selection)) {
            return false;
        }
        // Any resolved type other than LoadProfileSelection, including nothing at all, leaves the
        // action disabled.
        return PeltaNorSelections.resolveSingular(super.getStructuredSelection()) instanceof LoadProfileSelection;
    }

    @Override
    public void run() {
        LoadProfileSelection profile_selection = (LoadProfileSelection) PeltaNorSelections.resolveSingular(super.getStructuredSelection());
        // Casting null yields null, so this catches a selection that resolves to nothing by the
        // time the action runs.
        if (profile_selection == null) {
            Debug.log.out("StartLoadTestAction.scheduleTest() - wrong selection type");
            return;
        }

        LoadProfile profile = profile_selection.getLoadProfile();
        Repository repository = profile_selection.getRepository();

        try {
            // The profile must pass this check before any dialog appears; a
            // ReplayValidationFailure ends the run.
            TestcasePreparation.preflightForLoadTest(repository, profile);
        } catch (ReplayValidationFailure rvf) {
            ReplayStatusCheck.handleError(rvf);
            return;
        }

        IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        StartLoadTestCommand command = new StartLoadTestCommand(profile, repository, w);
        // The dialog shares the command's window as its parent; the command is only handed over
        // here, not run.
        ScheduledCommandDialog schedule_dialog = new ScheduledCommandDialog(w.getShell(), command);
        schedule_dialog.open();
    }
}
