/*
 * Action delegate that shows the Welcome editor in the window's active page. It brings forward an
 * already open instance when there is one, and otherwise opens a new editor on a fresh
 * WPWelcomeInput. WPWelcomeEditor.startup also calls the static launch method.
 */
package com.dalvinia.plugin.wpicore.welcome;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

public class WPWelcome implements IWorkbenchWindowActionDelegate
{
	private IWorkbenchWindow _window = null;

	public WPWelcome()
	{
		super();
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	@Override
	public void dispose()
	{
		_window = null;
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	@Override
	public void init(IWorkbenchWindow window)
	{
		_window = window;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	@Override
	public void run(IAction action)
	{
		launch(_window);
	}

	/**
	 * Returns true only when a Welcome editor was activated or opened. It returns false for a null
	 * window, for no active page, or when opening fails with a PartInitException.
	 */
	static boolean launch(IWorkbenchWindow window)
	{
		if (window != null)
		{
			IWorkbenchPage page = window.getActivePage();
			if (page != null)
			{
				IEditorReference[] editors = page.getEditorReferences();
				// Matches open editor references by editor id so that a second Welcome tab is not
				// created. getEditor(true) restores a not-yet-created editor before it is
				// activated.
				for (IEditorReference ref : editors)
				{
					if (WPWelcomeEditor.ID_EDITOR.equals(ref.getId()))
					{
						try
						{
							IEditorPart editor = ref.getEditor(true);
							if (editor != null)
							{
								page.activate(editor);
								return true;
							}
						}
						catch (Exception e)
						{
							// A failure on one reference is logged and the scan goes on. If no
							// existing editor gets activated, a new one is opened below.
							Debug.log.out("WPWelcome.launch: Unable to activate existing Welcome editor", e);
						}
					}
				}

				try
				{
					IEditorInput input = new WPWelcomeInput();
					page.openEditor(input, WPWelcomeEditor.ID_EDITOR);
					return true;
				}
				catch (PartInitException pie)
				{
					Debug.log.out("WPWelcome.launch: Unable to create Welcome editor", pie);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	@Override
	public void selectionChanged(IAction action, ISelection selection)
	{
		// does nothing
	}
}
