package com.dalvinia.plugin.wpicore.utils;

import org.eclipse.jface.viewers.ISelectionChangedListener;

/**
 * Holds the adapter built at attach time, because removal needs that same instance rather than the
 * wrapped ISelectionListener.
 */
class PartSelectionDetacher implements Runnable {
	final PartSelectionAttachment owner;
	private final ISelectionChangedListener changed_listener;

	/**
	 *
	 * @param owner		The attachment that registered the listener.
	 * @param listener	The selection listener being attached (in case it needs to be retained)
	 */
    PartSelectionDetacher(PartSelectionAttachment owner, ISelectionChangedListener listener) {
		super();
		this.owner = owner;
		this.changed_listener = listener;
	}

	public void run() {
		owner.detatch(changed_listener);
	}
}
