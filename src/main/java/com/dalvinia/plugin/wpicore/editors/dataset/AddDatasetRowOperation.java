/*
 * Undoable operation that appends an empty row to the dataset and a matching item to the table at
 * the same index, selects it, and opens a cell editor on its first field. The row index is fixed
 * in execute as the row count before adding. undo removes both the dataset row and the table item
 * at that index.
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

class AddDatasetRowOperation extends AbstractOperation
{
    public AddDatasetRowOperation(DatasetEditorPane editor)
    {
	super(TextFactory.getText("DatasetEditor.addrow"));
	_editor = editor;
    }

    @Override public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	// The row count before adding becomes the new row's index: with 5 rows the new row is index 5.
	_row = _editor._dataset.getNumberRows();
	TableItem item = addRow();
	// The edit context passes field 0, the new row, its table item and this operation.
	_editor.getEditingSupport().activateEditor(_editor.new EditContext(0,_row,item,this));
	return Status.OK_STATUS;
    }

    @Override public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	_editor.cancelActiveCellEditor();
	addRow();
	return Status.OK_STATUS;
    }

    @Override public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	_editor.cancelActiveCellEditor();
	_editor._dataset.removeRows(new int[] {_row});
	// The table control is updated directly, removing the one item instead of refreshing the whole
	// dataset.
	_editor._table.getControl().remove(_row);
	_editor._table.fireSelectionChanged();
	return Status.OK_STATUS;
    }

    private TableItem addRow()
    {
	_editor._dataset.addRow("");
	// Inserting at _row keeps table item indices aligned with dataset row indices.
	TableItem tmp = new TableItem(_editor._table.getControl(), 0, _row);
	_editor._table.getControl().setSelection(_row);
	_editor._table.fireSelectionChanged();
	return tmp;
    }

    /**
     * Stays -1 until execute has run.
     */
    private int _row = -1;
    private final DatasetEditorPane _editor;
}
