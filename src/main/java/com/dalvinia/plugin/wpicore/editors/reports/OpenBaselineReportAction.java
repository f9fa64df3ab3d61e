/*
 * Provides three ways to open a report editor from the workbench: from a test case, from an
 * existing load profile, or from a load test result. The test-case path reads `_window`, so `init`
 * must run before it. That path shows a load-configuration dialog, runs an `AddProfileCommand`
 * with the chosen profile, and then opens the baseline report editor keyed by the repository file
 * path and the profile name. The other two overloads hand straight off to `EditorManager`. Every
 * overload logs failures through `Debug.log` instead of rethrowing them.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.trainer.command.AddProfileCommand;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.CreateLoadConfigDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.privilege.PrivilegedAction;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * Runs the shared action to Open a Baseline Report
 */
public class OpenBaselineReportAction extends PrivilegedAction
{
    public void init(IWorkbenchWindow window)
    {
        _window = window;
    }

    public void run(Repository repo, HTTPTestCase tc)
    {
        CreateLoadConfigDialog dlg = new CreateLoadConfigDialog(_window.getShell(), repo, tc);
        int rc = dlg.open();
        // If the dialog is cancelled, the method returns before any profile is read or any command
        // is built, so nothing changes.
        if (rc != Dialog.OK)
        {
            return;
        }
        LoadProfile profile = dlg.getLoadProfile();

        AddProfileCommand cmd = new AddProfileCommand(repo, profile);
        try
        {
            // The command runs before the editor opens, inside the same try, so an exception from
            // `execute` skips the editor and only logs.
            cmd.execute();
            _window.getActivePage().openEditor(
                new BaselineReportEditorInput(repo.getFilePath(), profile.getName()),
                "com.dalvinia.plugin.wpicore.editors.reports.BaselineReportEditor");
        }
        catch (Exception ex)
        {
            Debug.log.out("OpenBaselineReportAction.run() - ", ex);
        }
    }

    public void run(Repository repo, LoadProfile lp)
    {
        try
        {
            EditorManager.getInstance().openBaselineReportEditor(repo, lp);
        }
        catch (PartInitException e)
        {
           Debug.log.out("NavigatorView.handleViewBaselineReport()", e);
        }
    }

    public void run(Repository repo, LoadtestResult result)
    {
        try
        {
            EditorManager.getInstance().openLoadTestReportEditor(repo, result);
        }
        catch (PartInitException e)
        {
           Debug.log.out("NavigatorView.handleViewBaselineReport()", e);
        }
    }

    private IWorkbenchWindow _window;
}
