package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

class PartSelectionAttachment extends SelectionAttachment {
	/** A part from which a context can be derived. */
	private final IWorkbenchPart part;

	PartSelectionAttachment(IWorkbenchPart part) {
		super();
		this.part = part;
	}

	public Runnable attach(ISelectionListener listener) {
		// The adapter is kept so the detacher removes exactly the instance that was added.
		ISelectionChangedListener changed_listener = constructSelectionChangedListenerFor(part, listener);
		// Unlike the other attachments, the current selection is delivered before registering. An
		// exception from the listener leaves nothing registered.
		listener.selectionChanged(part, part.getSite().getSelectionProvider().getSelection());
		return attach(changed_listener);
	}

	private Runnable attach(ISelectionChangedListener changed_listener)
	{
		part.getSite().getSelectionProvider().addSelectionChangedListener(changed_listener);
		return new PartSelectionDetacher(this, changed_listener);
	}

	/**
	 * The provider is looked up again from the part's site at detach time.
	 */
	final void detatch(final ISelectionChangedListener listener)
	{
		part.getSite().getSelectionProvider().removeSelectionChangedListener(listener);
	}
}
