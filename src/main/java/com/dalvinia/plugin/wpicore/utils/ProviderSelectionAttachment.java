/*
 * Bridges a selection provider to an ISelectionListener. Attach wraps the listener in a change
 * adapter bound to the given part, registers the adapter on the provider, then pushes the current
 * selection. The returned ProviderSelectionDetacher holds that same adapter and later calls
 * detatch to remove it.
 */
package com.dalvinia.plugin.wpicore.utils;

import com.webperfcenter.util.Debug;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

class ProviderSelectionAttachment extends SelectionAttachment {
	/** A part from which a context can be derived. */
	private final IWorkbenchPart part;
	private final ISelectionProvider selection_provider;

	ProviderSelectionAttachment(IWorkbenchPart part, ISelectionProvider provider) {
		super();
		this.part = part;
		this.selection_provider = provider;
	}

	public Runnable attach(ISelectionListener listener) {
		ISelectionChangedListener change_listener = constructSelectionChangedListenerFor(part, listener);
		// The adapter is registered before the first delivery, so a runtime exception from the
		// listener is only logged; the adapter stays registered and the detacher is still
		// returned.
		selection_provider.addSelectionChangedListener(change_listener);
		try
		{
			listener.selectionChanged(part, selection_provider.getSelection()) ;
		}
		catch (RuntimeException e)
		{
			Debug.log.out("Exception after knowingly calling a method with an invalid argument - ",e);
		}
		return new ProviderSelectionDetacher(this, change_listener);
	}

	protected void detatch(final ISelectionChangedListener listener)
	{
		selection_provider.removeSelectionChangedListener(listener);
	}
}
