/*
 * Lets subclasses supply cell editors through getCellEditor2. Each edit is reported to the
 * redirection handler: activation when the editor gets its value, deactivation once it applies or
 * cancels. A per-edit listener that removes itself keeps each activation matched by exactly one
 * deactivation.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;

/**
 * Editing support of a column whose cell editors, while active, get the part's commands and keys through the
 * redirection handler.
 */
public abstract class WPCellEditingSupport extends EditingSupport {
	private final Item _column;
	private final ICellEditorCommandRedirectionHandler _redirection;

	protected WPCellEditingSupport(ColumnViewer viewer, Item column, ICellEditorCommandRedirectionHandler redirection) {
		super(viewer);
		_column = column;
		_redirection = redirection;
	}

	protected Item getColumn() {
		return _column;
	}

	/** The cell editor for the element, as the subclass makes it. */
	protected abstract CellEditor getCellEditor2(Object element);

	/**
	 * Final, so every editor comes from getCellEditor2.
	 */
	@Override
	protected final CellEditor getCellEditor(Object element) {
		return getCellEditor2(element);
	}

	/** The viewer's control, the parent of the cell editors. */
	protected Composite getComposite() {
		// The viewer's control is cast to Composite.
		return (Composite) getViewer().getControl();
	}

	@Override
	protected void initializeCellEditorValue(final CellEditor editor, ViewerCell cell) {
		super.initializeCellEditorValue(editor, cell);
		// Without a handler, no listener is added and nothing is reported.
		if (_redirection == null)
			return;
		// Reported as the editor receives its value, which is when editing starts.
		_redirection.cellEditorActivated(editor);
		editor.addListener(new ICellEditorListener() {
			@Override
			public void applyEditorValue() {
				done();
			}

			@Override
			public void cancelEditor() {
				done();
			}

			// Value changes don't end an edit, so nothing is reported.
			@Override
			public void editorValueChanged(boolean old_valid, boolean new_valid) {
			}

			// The listener removes itself, so a reused editor does not collect listeners across
			// edits.
			private void done() {
				editor.removeListener(this);
				_redirection.cellEditorDeactivated(editor);
			}
		});
	}
}
