/*
 * Inserts the rows of a selection snapshot into the editor's data set as one undoable operation.
 * Incoming field names are mapped to target columns, and target fields are added for names the
 * target lacks. execute saves a full undo copy of the target, fixes the insertion row from the
 * table selection, runs the insert and selects the pasted rows. redo repeats the insert at the
 * same row, and undo restores the target from the saved copy.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Table;

/** If possible, manage the addition of any data set rows to a target dataset. Fields of the incoming rows that
  * are missing from the target are added to it. Support undo for the whole operation.
  */
class PasteDatasetRowsOperation extends AbstractOperation {
	
	PasteDatasetRowsOperation(DatasetEditorPane editor, DatasetRowSelectionSnapshot snapshot) {
		super(TextFactory.getText("DatasetEditor.pasterows"));
		_editor = editor;
		_insert = snapshot;
	}

	/** Execute does more than redo: it records an undo copy and fixes the insertion row from the current
	  * selection of the target table, so that a later redo inserts at the same place.
	  */
	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		DataSet target_dataset = _editor._dataset;
		// Taken before any change, so undo restores both the original rows and any fields that
		// createFieldMap adds later.
		_undo_copy=
			new DataSet("Undo Copy",target_dataset.getFieldNames(),target_dataset.peekValues());
		
		// Fixed once here so that redo inserts at the same row whatever the selection is by then.
		_target_row = getInsertionIndex();
		IStatus result = run(monitor,info);
		
		if (result.isOK()) {
			int rows_added = _insert.peekDataSet().getNumberRows();
			Table table = _editor._table.getControl();
			// Selects the pasted block; for example, target row 4 with 3 incoming rows selects
			// rows 4 to 6.
			table.setSelection(_target_row,_target_row+rows_added-1);
			table.showSelection();
			_editor._table.fireSelectionChanged();
		}
		
		return result;
	}
	
	private int getInsertionIndex() {
		int selection = _editor._table.getControl().getSelectionIndex();
		// With no selection, rows are appended at the end; otherwise they go after the selected
		// row, so selection 2 inserts at 3.
		if (selection<0) return _editor._dataset.getNumberRows();
		else return selection+1;
	}
	
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return run(monitor,info);
	}

	@Override
	public boolean canUndo() {
		// True only once execute has recorded an undo copy.
		if (_undo_copy!=null) return true;
		else return false;
	}
	
	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		DataSet target_dataset = _editor._dataset;
		target_dataset.importData(_undo_copy);
		// Clears the selection because the restored data no longer contains the pasted rows.
		_editor._table.getControl().deselectAll();
		_editor._table.refreshDataset();
		_editor._table.fireSelectionChanged();
		
		return Status.OK_STATUS;
	}

	private IStatus run(IProgressMonitor monitor, IAdaptable info) {
		DataSet incoming_dataset = _insert.peekDataSet();
		DataSet target_dataset = _editor._dataset;

		// Both duplicate checks happen before any change, so an error status leaves the target
		// untouched.
		Set<String> duplicates =
			CollectionUtils.getDuplicates(Arrays.asList(incoming_dataset.getFieldNames()));
		if (!duplicates.isEmpty()) return new Status(IStatus.ERROR,"com.dalvinia.wpicore",
			"Duplicate field names in selection: "+StringUtils.formatForHumans(duplicates));
		
		duplicates =
			CollectionUtils.getDuplicates(Arrays.asList(target_dataset.getFieldNames()));
		if (!duplicates.isEmpty()) return new Status(IStatus.ERROR, "com.dalvinia.wpicore",
			"Duplicate field names in target: "+StringUtils.formatForHumans(duplicates));
		
		// May add fields to the target, so it runs after the checks and before rows are inserted.
		int[] field_map = createFieldMap();
		
		int newrows = incoming_dataset.getNumberRows();
		// Inserts empty rows at _target_row, which the loop below then fills column by column.
		target_dataset.addRows(_target_row,incoming_dataset.getNumberRows());
		
		// For example, incoming fields [b, x] with target [a, b] give the map [1, 2]; x is added
		// as the third target field, and incoming column 0 fills target column 1.
		for (int field=0;field<field_map.length;field++) {
			for (int row=0;row<newrows;row++) {
				byte[] incoming_value = incoming_dataset.getByteValue(field,row);
				target_dataset.setValue(_target_row+row,field_map[field],incoming_value);
			}
		}
		
		_editor._table.refreshDataset();
		return Status.OK_STATUS;
	}
	
	private int[] createFieldMap() {
		String[] incoming_fields = _insert.peekDataSet().getFieldNames();
		int[] field_map = new int[incoming_fields.length];
		
		List<String> target_fields = new ArrayList<String>();
		Collections.addAll(target_fields,_editor._dataset.getFieldNames());
		
		// target_fields is kept in step with the fields added to the data set, so a new field's
		// index equals the list size before it is appended.
		for (int i=0;i<incoming_fields.length;i++) {
			String field = incoming_fields[i];
			int tgt_index = target_fields.indexOf(field);
			
			if (tgt_index<0) {
				tgt_index = target_fields.size();
				_editor._dataset.addField(field);
				target_fields.add(field);
			}

			field_map[i] = tgt_index;
		}
		
		return field_map;
	}
	
	private int _target_row;
	
	private DataSet _undo_copy;
	
	private final DatasetRowSelectionSnapshot _insert;
	private final DatasetEditorPane _editor;
}
