/*
 * Removes one column from the dataset as an undoable step. If test cases use the dataset, the user
 * is asked whether to also remove the data sources that reference that field. On yes, a
 * RemoveDataSourceCommand is run and kept so redo and undo can repeat or reverse it. Undo
 * re-imports a full snapshot of names and values taken before the removal.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.management.DataSourceSelector;
import com.dalvinia.trainer.playback.datasource2.management.RemoveDataSourceCommand;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

class RemoveDatasetFieldOperation extends AbstractOperation {
	private final DatasetEditorPane _editor;
	/**
	 * Column index, used for both the dataset field and the table column.
	 */
	private final int _field;
	private DataSet _old_values;
	private RemoveDataSourceCommand _datasource_remover;
	
	public RemoveDatasetFieldOperation(DatasetEditorPane editor, int field) {
		super(TextFactory.getText("DatasetEditor.removefield"));
		_editor = editor;
		_field = field;
	}
	
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Must run before the field is removed, because the selector compares against the name
		// that getField(_field) still returns at this point.
		checkRemoveDatasources();
		
		DataSet ds = _editor._dataset;
		_old_values = new DataSet(ds.getName(), ds.getFieldNames(), ds.peekValues());
		
		removeAndRefresh();
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Null when the dataset was unused or the user declined, so redo removes only the column.
		if(_datasource_remover != null) {
			_datasource_remover.execute();
		}
		removeAndRefresh();
		return Status.OK_STATUS;
	}
	
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if(_datasource_remover != null) {
			_datasource_remover.undo();
		}
		// Undo restores the whole snapshot and refreshes the table, rather than re-inserting a
		// single column.
		_editor._dataset.importData(_old_values);
		_editor._table.refreshDataset();
		RefreshManager.getInstance().refreshSoon();
		return Status.OK_STATUS;
	}
	
	private void removeAndRefresh() {
		_editor.cancelActiveCellEditor();
		_editor._dataset.removeField(_field);
		_editor._table.removeColumn(_field);
		RefreshManager.getInstance().refreshSoon();
	}
	
	private void checkRemoveDatasources() {
		final int YES = SWT.YES;
		final int NO = SWT.NO;
		// Starting at NO means an unused dataset skips the prompt and no data sources are removed.
		int result = NO;

		if(DataSetUsageLocator.isInUse(_editor._dataset, _editor._repo.getTestcaseList(), _editor._repo.getBrowserTestcaseList())) {
			MessageBox message_box = new MessageBox(_editor.getControl().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			message_box.setText(TextFactory.getText("DatasetEditor.should_delete_references"));
			message_box.setMessage(TextFactory.getText("DatasetEditor.should_delete_references.warning"));
			result = message_box.open();
		}

		if(result != YES) {
			return;
		}
		_datasource_remover = new RemoveDataSourceCommand(_editor._repo.getTestcaseList(),
			new DataSourceSelector<DataSource>() {
				// Selects only dataset-backed sources that refer to this dataset and to the field
				// whose name matches the one being removed.
				public boolean select(DataSource ds) {
					if(!(ds instanceof DatasetParameterSource)) {
						return false;
					}
					DatasetParameterSource dssource = (DatasetParameterSource)ds;
					if(!dssource.getParamID().usesDataSet(_editor._dataset)) {
						return false;
					}
					if(dssource.getParamID().getField().equals(_editor._dataset.getField(_field))) {
						return true;
					}
					return false;
				}
			});
		_datasource_remover.execute();
	}
}
