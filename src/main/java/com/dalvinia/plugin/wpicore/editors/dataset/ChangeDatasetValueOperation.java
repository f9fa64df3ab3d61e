/*
 * Undoable edit of one dataset cell, addressed by field and row, that also updates the shown table
 * item. execute saves the cell's prior content as bytes, then writes the new string. redo rewrites
 * the new string, and undo writes the saved bytes back. Undo is refused until execute has stored
 * an old value.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.TableItem;

class ChangeDatasetValueOperation extends AbstractOperation
{
    public ChangeDatasetValueOperation(DatasetEditorPane editor, int col, int row, String value, TableItem item)
    {
	super(TextFactory.getText("DatasetEditor.changevalue"));
	_editor = editor;
	_field = col;
	_row = row;
	_new_value = value;
	_tableitem = item;
    }
    @Override public boolean canUndo()
    {
	// A null result from getByteValue in execute also leaves undo disabled.
	return _old_value==null?false : true; // old value is null if never execute()d
    }
    @Override public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	// The prior content is kept as bytes and handed back to setValue unchanged on undo.
	_old_value = _editor._dataset.getByteValue(_field,_row);
	changeValue();
	return Status.OK_STATUS;
    }
    @Override public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	changeValue();
	return Status.OK_STATUS;
    }
    private void changeValue()
    {
	// setValue takes row before field, while getByteValue and getValue take field before row.
	_editor._dataset.setValue(_row, _field, _new_value);
	updateTableValue(_new_value);
    }
    private void updateTableValue(String value)
    {
	_editor._table.refreshValue(_field,_row, _tableitem, value);
    }

    @Override public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	_editor._dataset.setValue(_row, _field, _old_value);
	// Only bytes were saved, so the shown text is read back from the dataset as a string after
	// restoring.
	updateTableValue(_editor._dataset.getValue(_field, _row));
	return Status.OK_STATUS;
    }
    private byte[] _old_value;
    private final String _new_value;
    private final DatasetEditorPane _editor;
    private final int _field;
    private final int _row;
    private final TableItem _tableitem;
}
