/*
 * Renames one dataset field as an undoable step. If test cases use the dataset, the user is asked
 * whether to rewrite references to the new name. On yes, the rewrite command runs and is kept so
 * redo and undo can repeat or reverse it. Each change sets the field name, updates the column
 * header and schedules a view refresh.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSetUsageLocator;
import com.webperfcenter.trainer.command.RewriteDatasetReferences;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

class RenameDatasetFieldOperation extends AbstractOperation {
	private final DatasetEditorPane _editor;
	private final int _field;
	private final String _new_name;
	private String _old_name;
	private RewriteDatasetReferences _rename_command;
	
	public RenameDatasetFieldOperation(DatasetEditorPane editor, int field, String name) {
		super(TextFactory.getText("DatasetEditor.renamefield"));
		_editor = editor;
		_field = field;
		_new_name = name;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// The old name is captured at execute so undo can restore it.
		_old_name = _editor._dataset.getField(_field);
		if(DataSetUsageLocator.isInUse(_editor._dataset, _editor._repo.getTestcaseList(), _editor._repo.getBrowserTestcaseList())) {
			MessageBox message_box = new MessageBox(_editor._fill.getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
			message_box.setText(TextFactory.getText("DatasetEditor.should_rename_references"));
			message_box.setMessage(TextFactory.getText("DatasetEditor.should_rename_references.warning"));
			int result = message_box.open();
			// Only a yes answer creates the command; otherwise references keep the old name, and
			// redo and undo change only the field itself.
			if(result == SWT.YES) {
				_rename_command = RewriteDatasetReferences.renameDatasetField(_editor._repo,
					_editor._dataset, _old_name, _new_name);
				_rename_command.execute();
			}
		}
		setAndRefresh(_new_name);
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if(_rename_command != null) {
			_rename_command.execute();
		}
		setAndRefresh(_new_name);
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		if(_rename_command != null) {
			_rename_command.undo();
		}
		setAndRefresh(_old_name);
		return Status.OK_STATUS;
	}

	private void setAndRefresh(String name) {
		_editor._dataset.setFieldName(_field, name);
		// The column header text is updated directly, without reloading the table data.
		_editor._table.getControl().getColumn(_field).setText(name);
		RefreshManager.getInstance().refreshSoon();
	}


}
