/*
 * Builds the dataset editor's composite: a row of command buttons, a lifespan area and a
 * DatasetTableViewer with an in-place cell editor, all over one DataSet. Each change is wrapped in
 * an operation, most of them given this pane, and run through the OperationHelper so it can be
 * undone. Button enablement follows the repository's write flag, the dataset's size and the
 * table's column selection, and is recomputed whenever the table selection changes or refresh
 * runs. Every button first cancels an open cell editor, so a half-typed value never outlives the
 * command.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.repository.Repository;

import java.util.Collection;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * The dataset editing UI: a toolbar of dataset commands, the lifespan settings and the table of
 * values with in-place cell editing. Every change runs as an undoable operation through the
 * operation helper.
 */
public class DatasetEditorPane
{
	public DatasetEditorPane(OperationHelper operation_support, Composite parent, Repository repo, DataSet dataset)
	{
		_operation_support = operation_support;
		_repo = repo;
		_dataset = dataset;

		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new GridLayout(1, false));

		createButtons(_control);
		createLifespanArea(_control);

		_table = new DatasetTableViewer(_control, _dataset);
		_table.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// The editing support is made after _table, because its constructor attaches to the table
		// control.
		_editing_support = new DatasetEditingSupport();
		_table.addRowSelectionListener(new DatasetTableViewer.DatasetSelectionListener() {
			@Override public void selectionChanged(DatasetTableViewer viewer, int rows, int column) { updateButtons(); }
		});
		updateButtons();
	}

	private void createButtons(Composite parent)
	{
		Composite buttons = new Composite(parent, SWT.NONE);
		// Six columns, one for each button created below, keep the buttons on one row.
		buttons.setLayout(new GridLayout(6, false));
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		_add_row = createButton(buttons, "DatasetEditor.addrow", new Runnable() {
			@Override public void run() { _operation_support.runOperation(new AddDatasetRowOperation(DatasetEditorPane.this)); }
		});
		_add_field = createButton(buttons, "DatasetEditor.addfield", new Runnable() {
			@Override public void run() { addField(); }
		});
		_rename_field = createButton(buttons, "DatasetEditor.renamefield", new Runnable() {
			@Override public void run() { renameField(_table.getSelectedColumn()); }
		});
		_fill = createButton(buttons, "DatasetFillDialog.title", new Runnable() {
			@Override public void run() { fillField(_table.getSelectedColumn()); }
		});
		_shuffle = createButton(buttons, "DatasetEditor.shuffle", new Runnable() {
			@Override public void run() { _operation_support.runOperation(new ShuffleDatasetOperation(DatasetEditorPane.this)); }
		});
		_reload = createButton(buttons, "DatasetEditor.reloaddataset", new Runnable() {
			@Override public void run() { reload(); }
		});
	}

	private Button createButton(Composite parent, String key, final Runnable action)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(TextFactory.getText(key));
		button.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e)
			{
				// Cancelled, not applied: a value still being typed is dropped before the command
				// runs.
				cancelActiveCellEditor();
				action.run();
			}
		});
		return button;
	}

	private void createLifespanArea(Composite parent)
	{
		_lifespan_area = new Composite(parent, SWT.NONE);
		_lifespan_area.setLayout(new GridLayout(4, false));
		_lifespan_area.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(_lifespan_area, SWT.NONE).setText(TextFactory.getText("DatasetEditor.lifespan"));
		_lifespan = new Combo(_lifespan_area, SWT.READ_ONLY);
		for (int id : LIFESPANS)
			_lifespan.add(DataSet.getLifespanDescriptorForIndex(DataSet.getLifespanIndexForID(id)));
		_lifespan.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e)
			{
				int lifespan = DataSet.getLifespanIDForIndex(_lifespan.getSelectionIndex());
				// Picking the lifespan already in use runs no operation.
				if (lifespan != _dataset.getLifespan())
					_operation_support.runOperation(new ChangeDatasetLifespanOperation(DatasetEditorPane.this, lifespan));
			}
		});

		_reusable = new Button(_lifespan_area, SWT.CHECK);
		_reusable.setText(TextFactory.getText("DatasetEditor.reusable"));
		_sharable = new Button(_lifespan_area, SWT.CHECK);
		_sharable.setText(TextFactory.getText("DatasetEditor.sharable"));
		// Sharing applies to reusable datasets only, so the reusable toggle enables the sharable one.
		_reusable.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e)
			{
				// The operation runs first, then the sharable button's enabled state follows the
				// reusable button's new selection.
				_operation_support.runOperation(new ChangeLifespanToggleOperation(_dataset, _reusable, _sharable, true));
				_sharable.setEnabled(_reusable.getSelection() && _repo.isWriteEnabled());
			}
		});
		_sharable.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e)
			{
				_operation_support.runOperation(new ChangeLifespanToggleOperation(_dataset, _sharable, null, false));
			}
		});
		updateLifespan();
	}

	private void updateLifespan()
	{
		_lifespan.select(DataSet.getLifespanIndexForID(_dataset.getLifespan()));
		_reusable.setSelection(_dataset.isReusable());
		_sharable.setSelection(_dataset.isSharable());
		boolean writable = _repo.isWriteEnabled();
		_lifespan.setEnabled(writable);
		_reusable.setEnabled(writable);
		// The same rule as in the reusable listener: sharable can be changed only while writable
		// and reusable.
		_sharable.setEnabled(writable && _dataset.isReusable());
	}

	private void updateButtons()
	{
		// Returns early once the control is disposed, since the buttons are gone by then as well.
		if (_control.isDisposed())
			return;
		boolean writable = _repo.isWriteEnabled();
		boolean column_selected = _table.getSelectedColumn() >= 0;
		// Adding a row needs at least one field, shuffling needs at least two rows, and renaming
		// and filling need a selected column.
		_add_row.setEnabled(writable && _dataset.getNumberFields() > 0);
		_add_field.setEnabled(writable);
		_rename_field.setEnabled(writable && column_selected);
		_fill.setEnabled(writable && column_selected);
		_shuffle.setEnabled(writable && _dataset.getNumberRows() > 1);
		_reload.setEnabled(writable);
	}

	private void addField()
	{
		// -1 as the field means no existing field may already carry the name.
		String name = askFieldName(TextFactory.getText("DatasetEditor.addfield"), _dataset.getNextFieldName(), -1);
		if (name != null)
			_operation_support.runOperation(new AddDatasetFieldOperation(this, name));
	}

	private void renameField(int field)
	{
		if (field < 0)
			return;
		String name = askFieldName(TextFactory.getText("DatasetEditor.renamefield"), _dataset.getField(field), field);
		// Keeping the same name runs no operation.
		if (name != null && !name.equals(_dataset.getField(field)))
			_operation_support.runOperation(new RenameDatasetFieldOperation(this, field, name));
	}

	/**
	 * Asks for a field name that is not blank and not used by another field than the one being
	 * renamed (-1 for a new field). Returns null when cancelled.
	 */
	private String askFieldName(String title, String initial, final int renamed_field)
	{
		InputDialog dialog = new InputDialog(_control.getShell(), title, TextFactory.getText("DatasetEditor.fieldname"), initial,
			new IInputValidator() {
				@Override public String isValid(String text)
				{
					return validateFieldName(_dataset, text, renamed_field);
				}
			});
		if (dialog.open() != Window.OK)
			return null;
		// The validator accepted the trimmed name, so the trimmed value is returned.
		return dialog.getValue().trim();
	}

	/** The reason a name can't be given to the field (-1 for a new one), or null when it can. */
	static String validateFieldName(DataSet dataset, String name, int field)
	{
		String trimmed = name.trim();
		if (trimmed.length() == 0)
			return TextFactory.getText("DatasetEditor.fieldname.empty");
		// Example: renaming field 2 to its own name finds existing == 2 and passes; giving that
		// name to a new field (-1) fails.
		int existing = dataset.getFieldIndex(trimmed);
		if (existing >= 0 && existing != field)
			return TextFactory.getText("DatasetEditor.fieldname.exists", new Object[] {trimmed});
		return null;
	}

	/**
	 * The fill dialog generates values on a copy of the dataset, so the values reach the dataset
	 * through an undoable operation. The generator is kept with the field, as the dialog does.
	 */
	private void fillField(int field)
	{
		if (field < 0)
			return;
		DataSet copy = DataSet.copy(_dataset, _dataset.getName());
		DatasetFillDialog dialog = new DatasetFillDialog(_control.getShell(), copy, null, field);
		// Cancel, or an empty result, leaves the dataset and its generators untouched.
		if (dialog.open() != Window.OK || dialog.getFilledValues().isEmpty())
			return;
		_operation_support.runOperation(new FillDatasetFieldOperation(this, field, dialog.getFilledValues()));
		// The generator is copied straight onto _dataset after the operation has run.
		_dataset.setDataGenerator(field, copy.getDataGenerator(field));
	}

	private void reload()
	{
		ReloadDatasetAction action = new ReloadDatasetAction(_repo, _dataset, false);
		action.init(this);
		action.run(null);
	}

	public Control getControl()
	{
		return _control;
	}

	/**
	 * Binds cut, copy, paste and delete of the editor site to this dataset; the bindings end with
	 * the control.
	 */
	public void installEditHandlers(IEditorSite site)
	{
		final IHandlerService service = site.getService(IHandlerService.class);
		// A site without a handler service gets no bindings, and _command_manager then stays null,
		// which onSetFocus checks.
		if (service == null)
			return;
		_command_manager = new CommandManager(this);
		final Collection<IHandlerActivation> activations = _command_manager.registerHandlers(service);
		_control.addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent e) { service.deactivateHandlers(activations); }
		});
	}

	public void onSetFocus()
	{
		if (_command_manager != null)
			_command_manager.refreshPasteState();
		// Giving the table focus while a cell editor is open would fire the editor's FocusOut and
		// apply its value, so focus goes to the editor instead.
		if (_editing_support.isActive())
			_editing_support._text.setFocus();
		else
			_table.getControl().setFocus();
	}

	public void cancelActiveCellEditor()
	{
		_editing_support.cancel();
	}

	/** Fields before the first removable one stay, and a read-only repository keeps them all. */
	public boolean isRemoveFieldAllowed(int field)
	{
		// Example: with _first_removable_field at 1 and three fields, fields 1 and 2 may be
		// removed and field 0 stays.
		return _repo.isWriteEnabled() && field >= _first_removable_field && field < _dataset.getNumberFields();
	}

	public void setFirstRemovableField(int field)
	{
		_first_removable_field = field;
	}

	public void setLifespanVisible(boolean visible)
	{
		_lifespan_area.setVisible(visible);
		((GridData)_lifespan_area.getLayoutData()).exclude = !visible;
		_control.layout(true);
	}

	/** Shows the dataset again after it changed outside the editor's operations. */
	public void refresh()
	{
		cancelActiveCellEditor();
		_table.refreshDataset();
		updateLifespan();
		updateButtons();
	}

	/** The dataset's fields and values were replaced: rebuild the table and start afresh. */
	public void reset()
	{
		refresh();
		// The selection is cleared and announced, so selection listeners see that no column is
		// selected.
		_table.getControl().deselectAll();
		_table.fireSelectionChanged();
	}

	public DatasetEditingSupport getEditingSupport()
	{
		return _editing_support;
	}

	/**
	 * The cell an editor is opened on. An operation that created the cell (a new row) is undone
	 * when its first edit is cancelled and the row stayed blank.
	 */
	public class EditContext
	{
		/**
		 * _operation is null for editors opened by double-click or by activateEditor(field, row);
		 * only a context that carries an operation gets the undo when its edit is cancelled.
		 */
		public EditContext(int column, int row, TableItem item, IUndoableOperation operation)
		{
			_column = column;
			_row = row;
			_item = item;
			_operation = operation;
		}

		final int _column;
		final int _row;
		final TableItem _item;
		final IUndoableOperation _operation;
	}

	/**
	 * In-place editing of the table cells. Enter and Tab apply the value and move on, along the row
	 * when fields are edited first, else down the column; Escape cancels.
	 */
	public class DatasetEditingSupport
	{
		DatasetEditingSupport()
		{
			final Table table = _table.getControl();
			_table_editor = new TableEditor(table);
			_table_editor.grabHorizontal = true;
			_table_editor.grabVertical = true;
			// A double-click finds the row at the point, then the column whose cell bounds contain
			// it; a click outside any cell opens nothing.
			table.addListener(SWT.MouseDoubleClick, new Listener() {
				@Override public void handleEvent(Event event)
				{
					Point point = new Point(event.x, event.y);
					TableItem item = table.getItem(point);
					if (item == null)
						return;
					for (int column = 0; column < table.getColumnCount(); column++)
					{
						if (item.getBounds(column).contains(point))
						{
							// table.indexOf(item) serves as the dataset row, so table rows must
							// match dataset rows one to one.
							activateEditor(new EditContext(column, table.indexOf(item), item, null));
							return;
						}
					}
				}
			});
		}

		public void setEditFieldsFirst(boolean fields_first)
		{
			_fields_first = fields_first;
		}

		public void activateEditor(int field, int row)
		{
			Table table = _table.getControl();
			// Rows outside the table are ignored here, because getItem throws for them.
			if (row < 0 || row >= table.getItemCount())
				return;
			activateEditor(new EditContext(field, row, table.getItem(row), null));
		}

		public void activateEditor(final EditContext context)
		{
			// Any open editor is closed first without applying; the traverse handler calls apply
			// itself before it moves on.
			cancel();
			// A read-only repository, or a cell outside the dataset, opens nothing, and the
			// previous editor is already closed by then.
			if (!_repo.isWriteEnabled() || context._column < 0 || context._column >= _dataset.getNumberFields()
				|| context._row < 0 || context._row >= _dataset.getNumberRows())
				return;
			Table table = _table.getControl();
			table.showItem(context._item);
			_context = context;
			_text = new Text(table, SWT.SINGLE);
			_text.setText(_dataset.getValue(context._column, context._row));
			// The whole value is selected so typing replaces it.
			_text.selectAll();
			_text.addListener(SWT.Traverse, new Listener() {
				@Override public void handleEvent(Event event)
				{
					switch (event.detail)
					{
					case SWT.TRAVERSE_RETURN:
					case SWT.TRAVERSE_TAB_NEXT:
						// doit = false stops SWT's own traversal, so focus doesn't move to another
						// control.
						event.doit = false;
						apply();
						// apply has closed this editor; the context captured in the listener still
						// names the cell just edited, so next finds its neighbour.
						moveTo(next(context, true));
						break;
					case SWT.TRAVERSE_TAB_PREVIOUS:
						event.doit = false;
						apply();
						moveTo(next(context, false));
						break;
					case SWT.TRAVERSE_ESCAPE:
						event.doit = false;
						cancelEdit();
						break;
					}
				}
			});
			// Leaving the field by focus also applies the value, like Enter but without moving on.
			_text.addListener(SWT.FocusOut, new Listener() {
				@Override public void handleEvent(Event event) { apply(); }
			});
			_table_editor.setEditor(_text, context._item, context._column);
			_text.setFocus();
		}

		boolean isActive()
		{
			return _text != null && !_text.isDisposed();
		}

		/** Closes the editor without applying its value. */
		void cancel()
		{
			// _context is cleared before disposing, so a FocusOut fired by the disposal finds no
			// context and apply returns without writing.
			_context = null;
			if (isActive())
				_text.dispose();
			_text = null;
		}

		private void cancelEdit()
		{
			// The context is saved before cancel clears it, so the operation that made the cell
			// can still be undone.
			EditContext context = _context;
			cancel();
			if (context != null && context._operation != null && isRowBlank(context._row))
				_operation_support.undoOperation(context._operation);
		}

		private boolean isRowBlank(int row)
		{
			// A row index past the end counts as not blank, so nothing is undone for it.
			if (row >= _dataset.getNumberRows())
				return false;
			for (int field = 0; field < _dataset.getNumberFields(); field++)
				if (_dataset.getByteValue(field, row).length > 0)
					return false;
			return true;
		}

		private void apply()
		{
			EditContext context = _context;
			if (context == null || !isActive())
				return;
			String value = _text.getText();
			// The value is read before the editor is closed, and closing clears the context, so
			// the FocusOut from disposing doesn't apply it a second time.
			cancel();
			// An unchanged value runs no operation.
			if (!value.equals(_dataset.getValue(context._column, context._row)))
				_operation_support.runOperation(new ChangeDatasetValueOperation(DatasetEditorPane.this,
					context._column, context._row, value, context._item));
		}

		private void moveTo(int[] cell)
		{
			if (cell != null)
				activateEditor(cell[0], cell[1]);
		}

		/** The {field,row} after (or before) the context's cell, or null at the end of the table. */
		private int[] next(EditContext context, boolean forward)
		{
			return nextCell(context._column, context._row, _dataset.getNumberFields(), _dataset.getNumberRows(), _fields_first, forward);
		}

		private final TableEditor _table_editor;
		private boolean _fields_first = true;
		private EditContext _context;
		Text _text;
	}

	/**
	 * The {field,row} that follows (or precedes) a cell: along the row, wrapping to the next row,
	 * when fields come first; else down the column, wrapping to the next field. Null past the ends.
	 */
	static int[] nextCell(int field, int row, int fields, int rows, boolean fields_first, boolean forward)
	{
		// The cell becomes a flat index in the order of travel, moves one step and is split back.
		// Example with 3 fields and 2 rows, fields first: field 2 of row 0 is index 2, forward
		// gives 3, which is field 0 of row 1, and going back from field 0 of row 0 gives -1 and
		// null. Down the columns, field 0 of row 1 is index 1, and forward gives 2, which is field
		// 1 of row 0.
		int step = forward ? 1 : -1;
		int index = fields_first ? row * fields + field : field * rows + row;
		index += step;
		// With no fields or no rows the product is 0, so every result is null and the divisions
		// below never see a zero.
		if (index < 0 || index >= fields * rows)
			return null;
		if (fields_first)
			return new int[] {index % fields, index / fields};
		return new int[] {index / rows, index % rows};
	}

	/**
	 * The order of the rows in the lifespan combo.
	 */
	private static final int[] LIFESPANS = {DataSet.LIFESPAN_TESTCASE, DataSet.LIFESPAN_VIRTUAL_USER, DataSet.LIFESPAN_SINGLE_USE, DataSet.LIFESPAN_TEST};

	final OperationHelper _operation_support;
	final Repository _repo;
	final DataSet _dataset;
	final DatasetTableViewer _table;
	Combo _lifespan;
	Button _fill;
	private final Composite _control;
	private final DatasetEditingSupport _editing_support;
	private CommandManager _command_manager;
	private Composite _lifespan_area;
	private Button _reusable;
	private Button _sharable;
	private Button _add_row;
	private Button _add_field;
	private Button _rename_field;
	private Button _shuffle;
	private Button _reload;
	/**
	 * At 0, every field may be removed while the repository is writable.
	 */
	private int _first_removable_field = 0;
}
