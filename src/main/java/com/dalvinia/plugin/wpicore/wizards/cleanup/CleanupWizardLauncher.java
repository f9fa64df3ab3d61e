/*
 * A workbench action that opens the repository cleanup wizard. selectionChanged keeps a repository
 * selection and enables the action only when its repository is a WptRepository. run limits the
 * cleanup to one testcase when the selection is a single testcase, and otherwise passes null.
 * launchWizard can also be called directly with any shell provider.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.repository.WptRepository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CleanupWizardLauncher implements IWorkbenchWindowActionDelegate
{
    private IWorkbenchWindow _window;
    private IRepositoryElementSelection _repo_selection;
    

    @Override
    public void dispose()
    {
        _window = null;
    }

    @Override
    public void init(IWorkbenchWindow window)
    {
        _window = window;
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
        // Cleared first so that a selection which is not a repository leaves no old repository
        // behind for run.
        _repo_selection = null;
        boolean enable = false;
        
        if (selection instanceof IRepositoryElementSelection) {
            _repo_selection = (IRepositoryElementSelection)selection;
            // The WptRepository cast in run relies on this check, which decides whether the action
            // is enabled.
            enable = _repo_selection.getRepository() instanceof WptRepository;
        }
        
        action.setEnabled(enable);
    }

    @Override
    public void run(IAction action)
    {
        HTTPTestCase testcase = null;
        if (_repo_selection instanceof ISingleTestcaseElementSelection)
            testcase = ((ISingleTestcaseElementSelection)_repo_selection).getRootTestcase();
        
        // The workbench window serves as the shell provider for the dialog.
        launchWizard((WptRepository)_repo_selection.getRepository(), testcase, _window);
    }

    /**
     * 
     * @param tc   If not null, only prune the specified testcase.
     */
    public static void launchWizard(WptRepository repo, HTTPTestCase tc, IShellProvider sheller)
    {
        // A null repository opens no wizard.
        if (repo == null)
            return;
        
        RepositoryCleanupWizard wizzy = new RepositoryCleanupWizard(repo, tc, null);
        WizardDialog dialog = new WizardDialog(sheller.getShell(), wizzy);
        dialog.open();
    }
}
