package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Source of selection events. attach registers a listener, may feed it the current selection, and
 * returns a Runnable that undoes the registration.
 */
public abstract class SelectionAttachment
{

	/**
	 * The returned Runnable is the only handle for removing the listener, so the caller owns it
	 * and must run it to detach.
	 */
	public abstract Runnable attach(ISelectionListener listener) ;

	public final Runnable attach(final BaseSelectionListenerAction action)
	{
		return attach(constructSelectionListenerFor(action));
	}

	/**
	 * Ties detaching to a widget's lifetime: the listener stays registered until disposer is
	 * disposed.
	 */
	public void attach(ISelectionListener selection_listener, Widget disposer)
	{
		// Make new RO reference for passing into to inner class...
		final Runnable r = attach(selection_listener);
		// The detacher is not returned from this method, so disposal of the widget is the only
		// point where this registration is removed.
		disposer.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent arg0)
			{
				r.run();
			}
		});
	}

	/**
	 * Overridden to return true by FixedSelectionAttachment, whose selection never changes after
	 * attach.
	 */
	public boolean isFixed()
	{
		return false;
	}

	public static SelectionAttachment fixedSelection(IStructuredSelection selection)
	{
		return new FixedSelectionAttachment(selection);
	}

	public static SelectionAttachment attachedTo(IWorkbenchWindow window)
	{
		return new WindowSelectionAttachment(window);
	}

	public static SelectionAttachment attachedTo(IWorkbenchPart part)
	{
		return new PartSelectionAttachment(part);
	}

	public static SelectionAttachment attachedTo(ISelectionService selection_service)
	{
		return new SelectionServiceAttachment(selection_service);
	}

	/**
	 * Part may be null. It is only passed through as the part argument of every event the listener
	 * receives.
	 */
	public static SelectionAttachment attachedTo(ISelectionProvider selection_provider, IWorkbenchPart part)
	{
		if (selection_provider == null)
		{
			throw new NullPointerException("selection_provider");
		}
		return new ProviderSelectionAttachment(part, selection_provider);
	}

	/**
	 * Provides the "glue" to hook up the ISelectionListener API to BaseSelectionListenerAction.
	 * Because BaseSelectionListenerAction implements ISelectionChangedListener, it cannot be
	 * registered as an ISelectionListener.
	 */
	public static final ISelectionListener constructSelectionListenerFor(final BaseSelectionListenerAction action)
	{
		return new ISelectionListener()
		{
			public void selectionChanged(IWorkbenchPart part, ISelection selection)  {
				// Non-structured selections are dropped, because the action only accepts an
				// IStructuredSelection.
				if (selection instanceof IStructuredSelection) {
					action.selectionChanged((IStructuredSelection)selection);
				}
			}};
	}

	/**
	 * retrofits a ISelectionChangedListener from an ISelectionListener.
	 * Follows the adaptor pattern.
	 *
	 * @param part		The IWorkbenchPart generating the ISelectionChanged event, OK to pass null if not known.
	 * @param listener	The target ISelectionListener to invoke;
	 */
	public static final ISelectionChangedListener constructSelectionChangedListenerFor(final IWorkbenchPart part, final ISelectionListener listener)
	{
		return new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent evt)
			{
				listener.selectionChanged(part, evt.getSelection());
			}
		};
	}
}
