package com.dalvinia.plugin.wpicore.utils;

import com.webperfcenter.util.Debug;

import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;

class SelectionServiceAttachment extends SelectionAttachment {
	/** A selection service from which a context can be derived. */
	private final ISelectionService selection_service;

	SelectionServiceAttachment(ISelectionService service) {
		super();
		this.selection_service = service;
	}

	public Runnable attach(ISelectionListener listener) {
		selection_service.addSelectionListener(listener);
		// Get the prevailing selection, if any, and tend to it right away..
		try
		{
			// The selection is passed unfiltered and with a null part. A failure is logged, and
			// the listener stays registered.
			listener.selectionChanged(null, selection_service.getSelection()) ;
		}
		catch (RuntimeException e)
		{
			Debug.log.out("Exception after knowingly calling a method with an invalid argument - ",e);
		}
		return new SelectionServiceDetacher(this, listener);
	}

	protected void detatch(final ISelectionListener listener)
	{
		selection_service.removeSelectionListener(listener);
	}
}
