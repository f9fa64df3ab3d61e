/*
 * Removes the rows selected in the editor's table as an undoable step. The row indices are taken
 * at construction, and the values array is snapshotted in execute. Undo restores the snapshot and
 * reselects the same rows.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class RemoveDatasetRowsOperation extends AbstractOperation {
	private final DatasetEditorPane _editor;
	/**
	 * Value snapshot taken in execute and written back by undo.
	 */
	private byte[][][] _undo_to;
	private final int[] _remove_rows;
	
	
	public RemoveDatasetRowsOperation(DatasetEditorPane editor) {
		super(TextFactory.getText("DatasetEditor.removerows"));
		_editor = editor;
		
		/* Get the rows to remove from the table while it is still current. */
		_remove_rows = editor._table.getControl().getSelectionIndices();
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {

		// Copied at execute so undo restores the values exactly as they were before the removal.
		_undo_to = _editor._dataset.peekValues().clone();
		return doRemoval();
	}

	private IStatus doRemoval() {
		_editor.cancelActiveCellEditor();
		_editor._dataset.removeRows(_remove_rows);
		removeFromControl();
		_editor._table.fireSelectionChanged();
		return Status.OK_STATUS;
	}
	
	private void removeFromControl() {
		// Clears the selection before refreshing, since the selected indices no longer match the
		// remaining rows.
		_editor._table.getControl().deselectAll();
		_editor._table.refreshValues();
	}


	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return doRemoval();
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		_editor._dataset.setValues(_undo_to);
		_editor._table.refreshValues();
		// When the removed rows were every row, e.g. 3 of 3, everything is selected again;
		// otherwise the stored indices are reselected.
		if(_remove_rows.length == _editor._dataset.getNumberRows()) {
			_editor._table.getControl().selectAll();
		} else {
			_editor._table.getControl().setSelection(_remove_rows);
		}
		// Notifies selection listeners that the restored rows are selected again.
		_editor._table.fireSelectionChanged();
		return Status.OK_STATUS;
	}

}
