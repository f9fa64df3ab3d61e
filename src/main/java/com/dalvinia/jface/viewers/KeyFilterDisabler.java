/*
 * Counts active cell editors and turns the workbench key filter off at the first activation and
 * back on at the last deactivation.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.keys.IBindingService;

/**
 * While a cell editor of the site is active, the workbench's key bindings are off, so every key goes to the cell
 * editor; they are on again when it stops.
 */
public class KeyFilterDisabler implements ICellEditorCommandRedirectionHandler {
	private final IWorkbenchSite _site;
	/**
	 * Number of editors active now; overlapping edits keep the filter off until all of them have
	 * ended.
	 */
	private int _active = 0;

	public KeyFilterDisabler(IWorkbenchSite site) {
		_site = site;
	}

	@Override
	public void cellEditorActivated(CellEditor editor) {
		if (_active++ == 0)
			setKeyFilterEnabled(false);
	}

	@Override
	public void cellEditorDeactivated(CellEditor editor) {
		// Extra deactivations are ignored, so the count never goes below zero.
		if (_active > 0 && --_active == 0)
			setKeyFilterEnabled(true);
	}

	private void setKeyFilterEnabled(boolean enabled) {
		IBindingService bindings = _site.getService(IBindingService.class);
		// A site without a binding service leaves key handling unchanged.
		if (bindings != null)
			bindings.setKeyFilterEnabled(enabled);
	}
}
