/*
 * Undoes one provider attachment: run removes the adapter that attach registered, since the
 * provider never saw the original listener.
 */
package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.viewers.ISelectionChangedListener;

class ProviderSelectionDetacher implements Runnable {
	final ProviderSelectionAttachment owner;
	private final ISelectionChangedListener change_listener;

	ProviderSelectionDetacher(ProviderSelectionAttachment owner, ISelectionChangedListener listener)
	{
		super();
		this.owner = owner;
		this.change_listener = listener;
	}

	public void run()
	{
		owner.detatch(change_listener);
	}
}
