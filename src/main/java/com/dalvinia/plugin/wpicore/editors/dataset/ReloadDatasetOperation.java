/*
 * Replaces the editor's dataset contents and import configuration as an undoable step. execute
 * first snapshots the current name, field names, values and configuration into _old_values, then
 * applies the new set. undo applies the snapshot and redo re-applies the new set without taking a
 * new snapshot.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ReloadDatasetOperation extends AbstractOperation {
	private final DatasetEditorPane _editor;
	private final DataSet _new_values;
	private DataSet _old_values;
	
	ReloadDatasetOperation(DatasetEditorPane editor, DataSet newvalues) {
		super(TextFactory.getText("DatasetEditor.reloaddataset"));
		_editor = editor;
		_new_values = newvalues;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		// The snapshot is taken at execute time, not in the constructor, so it reflects the data
		// just before the change.
		_old_values = new DataSet(_editor._dataset.getName(),
				_editor._dataset.getFieldNames(), _editor._dataset.peekValues());
		_old_values.setImportConfig(_editor._dataset.getImportConfig());
		changeAndRefresh(_new_values);
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		changeAndRefresh(_new_values);
		return Status.OK_STATUS;
	}

	private void changeAndRefresh(DataSet ds) {
		// Closes any active cell editor before the data under it is replaced.
		_editor.cancelActiveCellEditor();
		_editor._dataset.importData(ds);
		// The configuration comes from the set being applied, so undo also restores the old
		// configuration.
		_editor._dataset.setImportConfig(ds.getImportConfig());
		_editor._table.refreshDataset();
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		changeAndRefresh(_old_values);
		return Status.OK_STATUS;
	}
}
