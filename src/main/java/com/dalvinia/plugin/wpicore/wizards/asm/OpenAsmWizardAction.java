package com.dalvinia.plugin.wpicore.wizards.asm;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Shows the AutoMap Fields 2 (AutoMap Fields) Wizard.
 */
public class OpenAsmWizardAction implements IWorkbenchWindowActionDelegate
{
	/**
	 * Our window
	 */
	private IWorkbenchWindow _window;
	
	/**
	 * The testcase we're attempting to launch with a command.
	 */
	private HTTPTestCase _testcase;
	
	/**
	 * The repository of the testcase.
	 */
	private Repository _repository;
	
	/**
	 * Empty override
	 */
	@Override
	public void dispose()
	{ /* nothing */ }
	
	/**
	 * Launches the wizard from our command.
	 */
	@Override
	public void run(IAction action)
	{
		// _testcase and _repository come from the last selectionChanged or setTestcaseData call.
		TestcaseSelection selection = 
			new TestcaseSelection(_testcase, _repository, null);
		
		// Falls back to the active window when init() was never called.
		if (_window == null)
		{
			_window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		}
		
		// The wizard gets the testcase resolved by the selection, which need not be _testcase
		// itself.
		Asm2Wizard.launch(_window.getShell(), selection.getRootOrReplayTestcase());
	}
	
	/**
	 * Sets the testcase data to use.
	 */
	public void setTestcaseData(HTTPTestCase tc, Repository repo)
	{
		_testcase = tc;
		_repository = repo;
	}
	
	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(
	 * 	org.eclipse.ui.IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window)
	{
		_window = window;
	}
	
	/**
	 * Disables us when we should be disabled.
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		// Disabled unless the selection resolves to a single testcase or web page. Otherwise the
		// previous testcase is left in place.
		action.setEnabled(false);
		selection = PeltaNorSelections.resolveSingular(selection);
		
		if (selection instanceof TestcaseSelection)
		{
			action.setEnabled(true);
			TestcaseSelection sel = ((TestcaseSelection)selection);
			_testcase = sel.getRootTestcase();
			_repository = sel._repository;
		}
		else if (selection instanceof WebPageSelection)
		{
			action.setEnabled(true);
			WebPageSelection sel = ((WebPageSelection)selection);
			// A web page selection runs the wizard on its root testcase.
			_testcase = sel.getRootTestcase();
			_repository = sel._repository;
		}
	}
}
