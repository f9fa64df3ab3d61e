/*
 * Keeps the workbench window given at init and, when the action runs, passes that window's shell
 * to the comparison dialog. Dispose drops the window, so a later run does nothing.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.dalvinia.plugin.wpicore.portal.WelcomeDialog;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action delegate that opens the Pro comparison. All heavy lifting is
 * delegated to {@link WelcomeDialog#openComparison(Shell)}.
 */
public class ProComparisonAction implements IWorkbenchWindowActionDelegate
{
	private IWorkbenchWindow _window = null;
	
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
	public void run(IAction action)
	{
		if (_window == null)
		{
			return;
		}
		Shell shell = _window.getShell();
		// A missing or disposed shell ends the run quietly instead of opening the dialog on an
		// unusable parent.
		if (shell == null || shell.isDisposed())
		{
			return;
		}
		WelcomeDialog.openComparison(shell);
	}
	
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		// do nothing
		
	}
}
