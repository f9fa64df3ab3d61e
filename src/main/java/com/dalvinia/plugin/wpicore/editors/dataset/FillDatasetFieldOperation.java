/*
 * Undoable operation that fills one dataset field of the editor pane with a list of values and
 * refreshes the table. execute saves the dataset's whole value array before filling. redo applies
 * the same values again, and undo puts the saved array back. Each step first cancels any active
 * cell editor.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.util.TextFactory;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class FillDatasetFieldOperation extends AbstractOperation
{
	FillDatasetFieldOperation(DatasetEditorPane editor, int field, List<String> values) 
	{
		super(TextFactory.getText("DatasetFillDialog.title"));
		_editor = editor;
		_field_index = field;
		_values = values;
	}
	
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// Captured only here and not in redo, so undo returns every field to its state before
		// execute, not just the filled one.
		_old_values = _editor._dataset.peekValues().clone();
		fillAndRefresh();
		return Status.OK_STATUS;
	}

	private void fillAndRefresh()
	{
		// Ends any in-place cell edit before the data changes beneath it.
		_editor.cancelActiveCellEditor();
		_editor._dataset.setValues(_field_index, _values);
		_editor._table.refreshValues();		
	}
	
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		fillAndRefresh();
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		_editor.cancelActiveCellEditor();
		_editor._dataset.setValues(_old_values);
		_editor._table.refreshValues();
		return Status.OK_STATUS;
	}

	
	
	private final List<String> _values;
	private final int _field_index;
	private final DatasetEditorPane _editor;
	private byte[][][] _old_values;	
}
