/*
 * View action that, when run, asks the StatusView it was given in init to show its file-open
 * display, and does nothing if no view has been supplied.
 */
package com.dalvinia.plugin.wpicore.status;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ShowFileOpenAction implements IViewActionDelegate
{
	private StatusView _view;
	
	public ShowFileOpenAction()
	{
	}

	public void dispose()
	{
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{	
	}

	@Override
	public void init(IViewPart view)
	{
		_view = (StatusView)view;		
	}

	@Override
	public void run(IAction action)
	{
	  if (_view != null)
	  	_view.showFileOpen();
	}
}
