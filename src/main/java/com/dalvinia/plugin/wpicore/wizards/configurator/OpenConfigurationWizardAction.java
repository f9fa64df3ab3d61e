/*
 * Opens the configuration wizard for whichever testcase and repository were last recorded, then
 * rescans that testcase and re-announces the application mode. The workbench calls
 * selectionChanged, which stores the root testcase and repository from a testcase or web-page
 * selection; setTestcaseData sets the same two fields directly, and run reads them.
 */
package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

@SuppressWarnings("restriction")
public class OpenConfigurationWizardAction implements IWorkbenchWindowActionDelegate {
	
	@Override
	public void dispose() {
		_window = null;
		_testcase = null;
		_repository = null;
	}

	@Override
	public void run(IAction action) {
		// The testcase and repository used here come from the last selectionChanged or
		// setTestcaseData call.
		TestcaseSelection selection = new TestcaseSelection(_testcase, _repository, null);
		final WpiWizardDialog2 dlg = createWizard(selection, _window);
		dlg.open();
		
		// Now re-evaluate the application mode.
		_testcase.scanForProContent();
		ApplicationMode.getInstance().notifyNewMode();
	}

	public static WpiWizardDialog2 createWizard(TestcaseSelection selection, IShellProvider sheller)
	{
		// A null provider falls back to the active workbench window's shell, so callers without a
		// window can pass null.
		if (sheller == null) {
			sheller = ActiveWindowShellProvider.INSTANCE;
		}
		IWizard wizard = new ConfigurationWizardStarter2(selection);
		WpiWizardDialog2 dlg = new WpiWizardDialog2(sheller.getShell(), wizard);
		
		// 640 x 480
		dlg.setPageSize(640, 480);
		return dlg;
	}
	
	public void setTestcaseData(HTTPTestCase tc, Repository repo)
	{
		_testcase = tc;
		_repository = repo;
	}
	
	@Override
	public void init(IWorkbenchWindow window) {
		_window = window;

	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		// Disabling first leaves the action off for any other selection; the stored testcase and
		// repository then keep their previous values.
		action.setEnabled(false);
		selection = PeltaNorSelections.resolveSingular(selection);
		if (selection instanceof TestcaseSelection) {
			action.setEnabled(true);
			TestcaseSelection sel = (TestcaseSelection) selection;
			_testcase = sel.getRootTestcase();
			_repository = sel.getRepository();
		} else if (selection instanceof WebPageSelection) {
			action.setEnabled(true);
			WebPageSelection sel = (WebPageSelection) selection;
			_testcase = sel.getRootTestcase();
			_repository = sel.getRepository();
		}
	}

	private IWorkbenchWindow _window;
	private HTTPTestCase _testcase;
	private Repository _repository;
}
