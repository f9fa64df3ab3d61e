/*
 * Opens the bandwidth test wizard from a workbench window action. `init` stores the window, and
 * `selectionChanged` keeps the latest selection only if it is a repository element selection.
 * `run` opens a wizard dialog on the window's shell, passing the active page and that selection.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class BandwidthTestWizardLauncher implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose()
	{
		_window = null;
	}

	/**
	 * Binds to the application, permitting access to the active page
	 */
	@Override
	public void init(final IWorkbenchWindow window)
	{
		_window  = window;
	}

	/**
	 * 	Tracks the selected repository elements
	 */

	@Override
	public void selectionChanged(final IAction action, final ISelection selection)
	{
		// Cleared first, so a later selection of another kind does not leave the earlier one
		// behind; the wizard then receives null.
		_repo_selection = null;
		if (selection instanceof IRepositoryElementSelection)
			_repo_selection = (IRepositoryElementSelection)selection;
	}

	/**
	 * 	Create the standard wizard dialog for the bandwidth test
	 */
	@Override
	public void run(final IAction action)
	{
		final WizardDialog dialog = new WizardDialog (_window.getShell(), new BandwidthTestWizard(_window.getActivePage(), _repo_selection));
		dialog.open();
	}

	private IWorkbenchWindow _window;
	private IRepositoryElementSelection _repo_selection;
}
