/*
 * Holds the window attachment and its listener; run removes that listener, looking up the window's
 * selection service again at removal time.
 */
package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.ui.ISelectionListener;

class WindowSelectionDetacher implements Runnable
{
	final WindowSelectionAttachment owner;
	private final ISelectionListener listener;

	WindowSelectionDetacher(WindowSelectionAttachment owner, ISelectionListener listener)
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
