package com.dalvinia.plugin.wpicore.wizards.authentication2;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.wizards.composite.ProRequirementSynchronizer2;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Provides an action to invoke the authentication wizard from the main menu.
 */
public class OpenAuthenticationWizardAction implements IWorkbenchWindowActionDelegate
{
  /** The workbench window. */
  private IWorkbenchWindow _window;

  /** The current selection. */
  private ISingleTestcaseElementSelection _selection;

  /**
   * Opens the authentication wizard.
   */
  public static void openWizard(IShellProvider sheller, Repository repo, HTTPTestCase testcase)
  {
    // no licensing synchronizer is used
    ProRequirementSynchronizer2 requires_pro = null;

    // initialize the wizard
    AuthenticationWizard wizard = new AuthenticationWizard(null, repo, testcase, requires_pro);

    // create the wizard dialog
    new WizardDialog(sheller.getShell(), wizard).open();
  }

  /**
   * Opens the authentication wizard.
   * @param selection The currently selected element.
   */
  public static void openWizard(IShellProvider sheller, ISingleTestcaseElementSelection selection)
  {
    // selection must be non-null; its repository and root testcase are what the wizard configures.
    openWizard(sheller, selection.getRepository(), selection.getRootTestcase());
  }

  @Override
  public void dispose()
  {
    // After disposal, run would pass a null shell provider, so the action must not run once
    // disposed.
    _window = null;
  }

  @Override
  public void init(IWorkbenchWindow window)
  {
    _window = window;
  }

  @Override
  public void run(IAction action)
  {
    // The action is enabled only while _selection is non-null (see selectionChanged), which the
    // selection overload of openWizard needs.
    openWizard(_window, _selection);
  }

  @Override
  public void selectionChanged(IAction action, ISelection selection)
  {
    // set the selection
    _selection = null;
    // Any other selection type, including null, clears the selection and disables the action.
    if (selection instanceof ISingleTestcaseElementSelection)
      _selection = (ISingleTestcaseElementSelection) selection;

    // update the action
    action.setEnabled(_selection != null);
  }
}
