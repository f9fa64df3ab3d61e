package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import java.util.EventListener;

/**
 * Receives a call after each reload, even when the account list ends up the same.
 */
public interface CloudAccountModelListener extends EventListener {
	/**
	 * Called when the list of accounts in the model has changed.
	 * 
	 * @param model - The model whose accounts changed
	 */
	public void accountListChanged(CloudAccountModel model);
}
