/*
 * Undoable operation that appends a named field to the editor pane's dataset and refreshes the
 * table. execute records the new field's index before adding it, so undo removes exactly that
 * field and redo adds the same name again. When the dataset has rows, execute also clears the
 * table selection and opens a cell editor on the new field in row 0. redo and undo first cancel
 * any active cell editor before touching the dataset.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Table;

class AddDatasetFieldOperation extends AbstractOperation
{
    public AddDatasetFieldOperation(DatasetEditorPane editor, String field_name)
    {
	super(TextFactory.getText("DatasetEditor.addfield"));
	_editor = editor;
	_field_name = field_name;
    }

    @Override public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	// The field count taken before adding equals the new field's index: with 3 existing fields the
	// new one lands at index 3, and undo later removes index 3.
	_field = _editor._dataset.getNumberFields();
	addField();
	int rows = _editor._dataset.getNumberRows();
	// An empty dataset has no row 0 to edit, so the editor is only opened when at least one row
	// exists.
	if (rows>0) // automagically enter the first row in the added field
	{
	    Table control = _editor._table.getControl();
	    control.deselectAll();
	    _editor._table.fireSelectionChanged(); // force the gui to refresh
	    DatasetEditorPane.DatasetEditingSupport editsupport = _editor.getEditingSupport();
	    // Cell editing is then started at the new field and row 0.
	    editsupport.setEditFieldsFirst(false);
	    editsupport.activateEditor(_field, 0);
	}
	return Status.OK_STATUS;
    }

    @Override public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	_editor.cancelActiveCellEditor();
	addField();
	return Status.OK_STATUS;
    }

    @Override public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
	_editor.cancelActiveCellEditor();
	_editor._dataset.removeField(_field);
	_editor._table.refreshDataset();
	return Status.OK_STATUS;
    }

    private void addField()
    {
	_editor._dataset.addField(_field_name);
	_editor._table.refreshDataset();
    }

    /**
     * Stays -1 until execute has run.
     */
    private int _field = -1;
    private final DatasetEditorPane _editor;
    private final String _field_name;
}
