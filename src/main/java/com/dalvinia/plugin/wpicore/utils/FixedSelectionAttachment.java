/*
 * Wraps one unchanging structured selection that is handed to a listener once, at attach time,
 * leaving no registration to undo.
 */
package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.ISelectionListener;

class FixedSelectionAttachment extends SelectionAttachment {
	/** A selection from which a context can be derived. */
	private final IStructuredSelection selection;

	@Override
	public boolean isFixed()
	{
		return true;
	}

	FixedSelectionAttachment(IStructuredSelection selection) {
		super();
		this.selection = selection;
	}

	public Runnable attach(ISelectionListener listener) {
		// With no provider behind it, the part is null and this call is the only notification.
		listener.selectionChanged(null, selection);
		return new FixedSelectionDetacher(this);
	}
}
