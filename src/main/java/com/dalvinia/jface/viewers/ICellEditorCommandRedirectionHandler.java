/*
 * Implementations get one activation and later one deactivation for each edit, in that order.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;

/**
 * Told when a cell editor starts and stops editing, so that the commands and keys of its part (cut, copy, paste,
 * delete, key bindings) go to the cell editor meanwhile.
 */
public interface ICellEditorCommandRedirectionHandler {
	void cellEditorActivated(CellEditor editor);

	void cellEditorDeactivated(CellEditor editor);
}
