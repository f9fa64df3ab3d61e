package com.dalvinia.plugin.wpicore.utils;

/**
 * Returned by a fixed attachment. Running it does nothing, so running it once, twice or never has
 * the same effect.
 */
class FixedSelectionDetacher implements Runnable {
	final FixedSelectionAttachment owner;

    FixedSelectionDetacher(FixedSelectionAttachment owner)
    {
		super();
		this.owner = owner;
	}

	public void run()
	{
		// Nothing to detach from a fixed selection.
	}
}
