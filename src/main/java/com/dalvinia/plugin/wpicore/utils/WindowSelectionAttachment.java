/*
 * Attaches a listener to a workbench window's selection service and pushes the service's current
 * selection if it is structured. It returns a WindowSelectionDetacher that later removes the
 * listener from the same window's service.
 */
package com.dalvinia.plugin.wpicore.utils;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchWindow;

class WindowSelectionAttachment extends SelectionAttachment {
	/** A window from which a context can be derived. */
	private final IWorkbenchWindow window;

	WindowSelectionAttachment(IWorkbenchWindow window) {
		super();
		this.window = window;
	}

	public Runnable attach(ISelectionListener listener) {
		window.getSelectionService().addSelectionListener(listener);
		ISelection selection = window.getSelectionService().getSelection();
		try
		{
			// Null or unstructured selections are skipped, so the listener may get no initial
			// call; exceptions it throws are logged and the detacher is still returned.
			if (selection instanceof IStructuredSelection)
			{
				listener.selectionChanged(null,(IStructuredSelection)selection);
			}
		}
		catch (RuntimeException e)
		{
			Debug.log.out("Exception after knowingly calling a method with an invalid argument - ",e);
		}
		return new WindowSelectionDetacher(this, listener);
	}

	final void detatch(final ISelectionListener listener)
	{
		window.getSelectionService().removeSelectionListener(listener);
	}
}
