/*
 * Undoes a selection-service attachment: run asks the owning attachment to remove the same
 * listener it registered on its service.
 */
package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.ui.ISelectionListener;

class SelectionServiceDetacher implements Runnable
{
	final SelectionServiceAttachment owner;
	private final ISelectionListener listener;


	SelectionServiceDetacher(SelectionServiceAttachment owner, ISelectionListener listener)
	{
		super();
		this.owner = owner;
		this.listener = listener;
	}


	public void run()
	{
		owner.detatch(listener);
	}
}
