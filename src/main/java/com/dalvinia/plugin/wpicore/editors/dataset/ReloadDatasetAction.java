/*
 * Re-imports a dataset's data, either silently or through the import dialog. When auto reload is
 * on and the dataset has a stored import configuration, it re-runs that import directly. If that
 * import throws, or those conditions do not hold, it opens the import dialog pre-filled with the
 * stored configuration. The result is written straight into the dataset, or applied through the
 * attached editor's undoable operation when init(DatasetEditorPane) was called. Afterwards,
 * importPerformed tells the caller whether anything was applied.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.dalvinia.repository.Repository;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class ReloadDatasetAction implements IWorkbenchWindowActionDelegate {
	private IShellProvider _window;
	private Repository _repository;
	private DataSet _dataset;
	private boolean _auto_reload;
	private boolean _import_performed;
	private DatasetEditorPane _editor;
	
	public ReloadDatasetAction(Repository repository, DataSet dataset, boolean auto_reload) {
		_repository = repository;
		_dataset = dataset;
		_auto_reload = auto_reload;
	}
	
	public void dispose() { }
	
	public void init(IWorkbenchWindow window) {
		_window = window;
	}

	/**
	 * Binds the action to an editor, so the reload goes through the editor's undo history and the
	 * dialog does not open another editor.
	 */
	void init(DatasetEditorPane pane) {
		_window = pane._operation_support.getShellProvider();
		_editor = pane;
	}


	public void run(IAction action) {
		if(_auto_reload && (_dataset.getImportConfig() != null)) {
			try {
				DatasetImportConfiguration importconfig =  _dataset.getImportConfig();
				DataSet new_set = DatasetImportDialog.createDataset(importconfig, Integer.MAX_VALUE);
				finishImport(new_set, importconfig);
				return;
			} catch(Exception e) { /* Fall through */ }
		}
		
		DatasetImportConfiguration config = _dataset.getImportConfig();
		DatasetImportDialog dialog =
			new DatasetImportDialog(_window.getShell(), _repository, _dataset.getName(), config);
		dialog.setOpenEditorOnOk(_editor == null);
		int rc = dialog.open();
		// Cancelling leaves _import_performed at its previous value.
		if(rc == Window.CANCEL) {
			return;
		}
		
		DataSet new_set = dialog.getDataset();
		if(new_set != null) {
			finishImport(new_set, dialog.getImportConfig());
		}
	}


	private void finishImport(DataSet new_set, DatasetImportConfiguration importconfig) {
		// Without an editor, the configuration and data are written straight into the dataset and
		// cannot be undone. With an editor, the configuration travels on the new set and the
		// operation copies it into the dataset, and success follows the returned status.
		if(_editor == null) {
			_dataset.setImportConfig(importconfig);
			_dataset.importData(new_set);
			_import_performed = true;
		} else {
			new_set.setImportConfig(importconfig);
			IStatus status =
				_editor._operation_support.runOperation(new ReloadDatasetOperation(_editor, new_set));
			_import_performed = status.isOK();
		}
	}


	/**
	 * Allow access to whether the import happened.  This is not a nice accessor, but can
	 * be called after the import to check.
	 * @return true if the import was performed
	 */
	public boolean importPerformed() {
		return _import_performed;
	}

	public void selectionChanged(IAction action, ISelection selection) { }
}
