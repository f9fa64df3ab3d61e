/*
 * Turns double clicks on an SWT Table or Tree into in-place cell editing. The SelectionListener
 * registered in the constructor finds the clicked cell and, by which column array holds its index,
 * opens a WPCCombo (tables only), opens a ValidatedText, or reports the click to the TableUser.
 * Each open editor has a TextListener, kept in _textListener, which on focus loss or Return writes
 * the value into the item and calls columnModified. On Return in a table it asks findNextEditCell
 * for the next cell and opens an editor there; editItem, reset and dispose tear the current one
 * down.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ControlEditor;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The editor argument must be a TableEditor when the widget is a Table and a TreeEditor when it is
 * a Tree, because the create methods cast it to match the item type.
 */
public class TableListener {

	/**
	 * The widget the double-click listener is attached to; code picks Table or Tree behaviour by
	 * instanceof, and findNextEditCell always casts it to Table.
	 */
	private Composite _composite;
	
	/** Selection listener **/
	private final SelectionListener listener;

	/** Text listener **/
	private TextListener _textListener;

	/** This table listener, for passing into other constructors **/
	private final TableListener _this;
	
	/** Array of column indices which are editable **/
	private final TextData[] _editCols;
	
	/** Array of column indices which require notification *not* editable **/
	private final int[] _notifyCols;
	
	/** Array of column indices which are pulldown combos **/
	private int[] _pulldownCols = new int[0];

	/** Tree/Table editor **/
	public final ControlEditor editor;
	
	/**
	 * Receives every callback: combo items, editability checks, edit start and end, modified
	 * values, notify clicks, key events and empty rows for appending.
	 */
	public final TableUser _user;
	
	/**
	 * Read when each TextListener for a text editor is constructed, so setting it affects only
	 * editors opened afterwards; combo editors never get a key listener.
	 */
	private boolean _addKeyListener = false;
	
	/**
	 * Progress debug (DebugState = "TableListener.progress").
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("TableListener.progress");
	
	/**
	 * Construct a table listener for the given Table or Tree, when a text cell is selected, editing will be started.
	 * If not, the TableUser interface is called when the notifyColumn is selected so the implementor can perform any actions.
	 * @param user the TableUser
	 * @param comp the Table or Tree on which the listener applies
	 * @param editor the table editor
	 * @param editCols the editable columns
	 * @param notifyCols the non-editable columns
	 * @param pulldownCols the pulldown columns
	 */
	public TableListener(final TableUser user, final Composite comp, final ControlEditor editor, final TextData[] editCols, final int[] notifyCols, final int[] pulldownCols) {
		// Pulldown columns replace the empty default after delegation; the double-click listener
		// reads the field only when an event arrives.
		this(user, comp, editor, editCols, notifyCols);
		this._pulldownCols = pulldownCols;
	}
	
	/**
	 * Construct a table listener for the given Table, when a text cell is selected, editing will be started.
	 * If not, the TableUser interface is called when the notifyColumn is selected so the implementor can perform any actions.
	 * @param user the TableUser
	 * @param comp the Table or Tree on which the listener applies
	 * @param editor the table editor
	 * @param editCols the editable columns
	 * @param notifyCols the non-editable columns
	 */
	public TableListener(final TableUser user, final Composite comp, final ControlEditor editor, final TextData[] editCols, final int[] notifyCols) {
		
		this._this = this;
		this.editor = editor; 
		this._user = user;
		this._composite = comp;
		this._editCols = editCols;
		this._notifyCols = notifyCols;

		// Both column sets are logged only when the progress debug state is on; editCols entries
		// are printed through their toString.
		if(_debug_progress) {
			Debug.log.out("TableListener() - notifyCols: ");
			for (int i = 0; i < this._notifyCols.length; i++) {
				Debug.log.out("   " + this._notifyCols[i]);
			}

			Debug.log.out("TableListener() - editCols: ");
			for (int i = 0; i < this._editCols.length; i++) {
				Debug.log.out("   " + this._editCols[i]);				
			}
		}

		// Editing starts only on a double click; the same listener object is needed again in
		// dispose to remove it.
		listener = new SelectionListener();
		comp.addListener(SWT.MouseDoubleClick, listener);
	}
	
	/**
	 * Create a Combo Listener, used internally for Tables
	 * @param combo the combo to populate
	 * @param columnIndex the column
	 * @param item the table item
  	 * @param lineIndex the line index
	 */
	private void createComboListener(final WPCCombo combo, final int columnIndex, final TableItem item, final int lineIndex) {

		// Overwrites _textListener, so any previous listener is no longer reachable through this
		// field.
		_textListener = new TextListener(this, combo, item, columnIndex, lineIndex);

		if(_debug_progress) {
			Debug.log.out("TableListener.createComboListener() - created combo listener for column: " + columnIndex + " on row: " + lineIndex);
		}
		
		((TableEditor)this.editor).setEditor(combo, item, columnIndex);
		
		// The row index is passed on so the TableUser can supply items per cell.
		setupCombo(combo, columnIndex, lineIndex);
	}
	
	/**
	 * Create a Text Listener, used internally for Tables
	 * @param text the text to populate
	 * @param columnIndex the column
	 * @param item the table item
  	 * @param lineIndex the line index
	 */
	private void createTextListener(final ValidatedText text, final int columnIndex, final TableItem item, final int lineIndex) {

		// A disposed text gets no listener at all.
		if (text.isDisposed()) return;
		
		_textListener = new TextListener(this, text, item, columnIndex, lineIndex);

		if(_debug_progress) {
			Debug.log.out("TableListener.createTextListener() - created table listener for column: " + columnIndex + " on row: " + lineIndex);
		}
		
		((TableEditor)this.editor).setEditor(text, item, columnIndex);
		
		// The cell text is read after the editor is placed over the cell and becomes the editor's
		// initial content.
		String value = item.getText(columnIndex);

		// If the text was disposed meanwhile, the new listener is disposed and cleared so
		// _textListener does not refer to a dead editor.
		if (text.isDisposed()) {
			_textListener.dispose();
			_textListener = null;
			return;
		}
		
		setupText(text, value);
	}

	/**
	 * Create a Text Listener, used internally for Trees
	 * @param text the text to populate
	 * @param columnIndex the column
	 * @param line the tree item
  	 * @param lineIndex the line index, not used for Trees
	 */
	private void createTextListener(final ValidatedText text, final int columnIndex, final TreeItem line, final int lineIndex) {
		
		if (text.isDisposed()) return;
		
		// The tree constructor of TextListener does not store lineIndex, so tree editors keep row
		// 0.
		_textListener = new TextListener(this, text, line, columnIndex, lineIndex);

		if(_debug_progress) {
			Debug.log.out("TableListener.createTextListener() - created tree listener for column: " + columnIndex + " on row: " + lineIndex);
		}
		
		((TreeEditor)this.editor).setEditor(text, line, columnIndex);
		
		String value = line.getText(columnIndex);
		if (text.isDisposed()) {
			_textListener.dispose();
			_textListener = null;
			return;
		}
		setupText(text, value);
	}

	private void setupText(final ValidatedText text, final String value) {

		// FocusOut commits the edit and Traverse handles Return and Escape; both events go to the
		// same TextListener.
		text.addListener(SWT.FocusOut, _textListener);
		text.addListener(SWT.Traverse, _textListener);

		if(_debug_progress) {
			Debug.log.out("TableListener.setupText() - added FocusOut and Traverse listener");
		}
		
		// Values shorter than 10 characters, such as "42", widen the editor to 100 pixels while
		// keeping its client-area height; longer values keep the size they were given.
		if (value.length() < 10) {
			Rectangle r = text.getClientArea();
			text.setSize(100, r.height);
		}

		// Selecting all text means the first keystroke replaces the old value.
		text.setText(value);
		text.selectAll();
		text.setFocus();
	}
	
	private void setupCombo(final WPCCombo combo, final int _columnIndex, final int _rowIndex) {
		
		combo.addListener(SWT.FocusOut, _textListener);
		combo.addListener(SWT.Traverse, _textListener);

		if(_debug_progress) {
			Debug.log.out("TableListener.setupCombo() - added FocusOut and Traverse listener");
		}
		
		// Items are appended without clearing first; every caller passes a newly created combo.
		final ComboData data = _user.getComboItems(_columnIndex, _rowIndex);
		final String[] items = data.getItems();
		for (int i = 0; i < items.length; i++) {
			combo.add(items[i]);
		}
		
		// The preselection is shown, and selected when it is among the items just added.
		combo.setText(data.getSelection());

		combo.setFocus();
		// The combo is made read-only and dropped down so the user picks from the list straight
		// away.
		combo.setEditable(false);
		combo.dropDown(true);
	}
	
	public void addKeyListener() {
		/** Forward key events from the cell editors to the TableUser **/
		_addKeyListener = true;
	}
	
	/*
	 * Find next edit cell, if there is one, make the cell an input area so the user can start typing
	 */
	private ColumnInfo findNextEditCell(final int tabIdx, final TableItem item, final int columnIndex, final int[] columns) {
		
		if(_debug_progress) {
			Debug.log.out("TableListener.findNextEditCell() - ");
		}
		
		// The first column at or after columnIndex is taken as the current one and skipped; the
		// next such column is the target. With columns {1, 3, 5} and columnIndex 3: 1 is passed
		// over, 3 sets skippedCurrentColumn, 5 is found. The scan follows array order, so it moves
		// left to right only when the columns ascend.
		boolean found = false;
		boolean skippedCurrentColumn = false;
		final ColumnInfo columnInfo = new ColumnInfo();
		// The column stays 0 until a match sets it.
		columnInfo.setIndex(0);
		int i = 0;
		// An empty column list gives null: there is no next cell.
		if(columns.length > 0) {
			for(i = 0; i < columns.length; i++) {
				if(!found) {
					if(columns[i] >= columnIndex) {
						if(skippedCurrentColumn) {
							found = true;
							columnInfo.setIndex(columns[i]);
						}
						skippedCurrentColumn = true;
					}
				}
				else break;
			}
			
			// if next column in same line
			if(found) {
				columnInfo.setItem(item);
				// On the same row the caller's row index is kept unchanged.
				columnInfo.setRowIndex(tabIdx);
				if(_debug_progress) {
					Debug.log.out("   next edit cell on same row, index= " + tabIdx);
				}
				return columnInfo;
			}
			else {
				// First try next line
				// else if empty line can be appended

				final Table table = (Table)_composite;
				TableItem newItem = null;
				TableItem[] items = table.getItems();
				found = false;
				// The loop breaks one step after the match, leaving i at the following row: with
				// rows a, b, c and item b, i ends at 2, row c. When item is the last row or
				// absent, i reaches items.length and the next-row branch is skipped.
				for(i = 0; i < items.length; i++) {
					if(!found) {
						if(items[i] == item) {
							found = true;
						}
					}
					else break;
				}
				
				if(found) {
					if (i < items.length) {
						newItem = table.getItem(i);
						columnInfo.setItem(newItem);
						columnInfo.setRowIndex(i);
						// Moving to another row restarts at the first entry of columns.
						columnInfo.setIndex(columns[0]);
						if(_debug_progress) {
							Debug.log.out("   next edit cell on row " + i + ", index= " + columns[0]);
						}
						return columnInfo;
					}
				}
			
				// Past the last row, the TableUser may supply a new empty row object; null means
				// there is no next cell. Only a TableManager user is asked to add it.
				Object newRow = _user.getEmptyRowItem();
				if(newRow != null) {
					if(_user instanceof TableManager) {
						((TableManager) _user).addItem(newRow);
					}

					// Items are re-read after the add, and the row is matched by identity between
					// its data and newRow.
					items = table.getItems();
					found = false;
					TableItem row = null;
					// The loop's i++ runs once after the match before !found ends it, so i is one
					// past the row: a new row at index 4 leaves i at 5.
					for(i = 0; i < items.length && !found; i++) {
						if(items[i].getData() == newRow) {
							found = true;
							columnInfo.setRowIndex(i);
							row = items[i];
						}
					}
					if(found) {
						columnInfo.setItem(row);
						columnInfo.setIndex(columns[0]);
						// i - 1 is therefore the new row's index, and that row is selected.
						if(i - 1 >= 0) {
							table.setSelection(i - 1);
						}
						if(_debug_progress) {
							Debug.log.out("   next edit cell on row " + columnInfo.getRowIndex() + ", index= " + columnInfo.getColumnIndex());
						}
						return columnInfo;
					}
				}
			}
		}
		else {
			if(_debug_progress) {
				Debug.log.out("   no next edit cell");
			}
		}
		// Also reached when the empty row is not among the items after adding it.
		return null;
	}
	

	/*
	 * Next edit cell lookup is not supported for Trees
	 */
	private ColumnInfo findNextEditCell(final int tabIdx, final TreeItem item, final int columnIndex, final int[] columns) {
		
		// Always null, so Return in a tree commits the value without moving to another cell.
		return null;
	}
	
	public void dispose() {

		// SelectionListener.dispose already disposes and clears _textListener, so the check below
		// finds it null.
		listener.dispose();
		
		if (_textListener != null) {
			_textListener.dispose();
		}
		_textListener = null;
		
		// Removing the double-click listener stops new editors from opening on this widget.
		_composite.removeListener(SWT.MouseDoubleClick, listener);
		if(_debug_progress) {
			Debug.log.out("TableListener.dispose() - removed MouseDoubleClick listener");
		}
	}
	
	/**
	 * Column indices in the order of the TextData array, unboxed from each entry; this is the list
	 * the Return path passes to findNextEditCell.
	 */
	public int[] getEditColumns() {

		final int[] cols = new int[this._editCols.length];
		for (int i = 0; i < this._editCols.length; i++) {
			cols[i] = this._editCols[i].getColumnIndex();
		}
		
		return cols;
	}

	public TextData[] getEditColumnData() {
		// Returns the field array itself, so changes by the caller affect later click handling.
		return this._editCols;
	}
	
	public int[] getNotifyColumns() {
		// Returns the field array itself, not a copy.
		return _notifyCols;
	}
	
	/**
	 * Handles one open editor; each constructor sets exactly one of _text and _combo and one of
	 * _tableItem and _treeItem.
	 */
	public class TextListener implements Listener, KeyListener {
		
		private ValidatedText _text;
		
		private WPCCombo _combo;
		
		private TableItem _tableItem = null;
		
		private TreeItem _treeItem = null;
		
		private int _columnIndex;
		
		private int _rowIndex;
		
		private TextListener _this = this;
		
		/**
		 * Supplies findNextEditCell and the create methods on Return, and is passed to
		 * columnModified as the source.
		 */
		private TableListener _tableListener;
		
		public TextListener(TableListener tl, ValidatedText t, TableItem item, int col, int row) {
			
			this._tableItem = item;
			_tableListener = tl;
			_text = t;
			_columnIndex = col;
			_rowIndex = row;
			
			// Key forwarding is fixed here from the outer flag at construction time.
			if(_addKeyListener) {
				_text.addKeyListener(this._this);
				if(_debug_progress) {
					Debug.log.out("TextListener() - added keyListener");
				}
			}
		}
		
		/**
		 * No key listener is added for combos, so keyPressed and keyReleased, which read _text,
		 * run only for text editors.
		 */
		public TextListener(TableListener tl, WPCCombo c, TableItem item, int col, int row) {
			
			this._tableItem = item;
			_tableListener = tl;
			_text = null;
			_combo = c;
			_columnIndex = col;
			_rowIndex = row;
		}
		
		/**
		 * The row argument is not stored, so _rowIndex stays 0 for tree editors.
		 */
		public TextListener(TableListener tl, ValidatedText t, TreeItem item, int col, int row) {
			
			this._treeItem = item;
			_tableListener = tl;
			_text = t;
			_columnIndex = col;
			
			if(_addKeyListener) {
				_text.addKeyListener(this._this);
				if(_debug_progress) {
					Debug.log.out("TextListener() - added keyListener");
				}
			}
		}

		public void handleEvent(Event e) {

			if(_debug_progress) {
				Debug.log.out("TextListener.handleEvent() ");
			}
			
			// FocusOut commits and closes; Traverse commits and moves on Return, closes without
			// commit on Escape, and returns untouched for other traversals.
			switch (e.type) {
				case SWT.FocusOut:
				{
					if(_debug_progress) {
						Debug.log.out("  - updating column " + _columnIndex);
					}
					
					String txt = new String();
					if (_text != null) {
						if (_text.isDisposed()) return;
						
						txt = _text.getText().trim();
						// The editor is disposed before the item is updated, so any later FocusOut
						// call on this listener returns at the isDisposed check.
						_text.dispose();
					}
					if (_combo != null) {
						if (_combo.isDisposed()) return;
						
						// When the combo's list field is null or disposed, nothing is committed
						// and the combo is left open.
						if (_combo.list == null || _combo.list.isDisposed()) return;
						
						// With no entry chosen, the shown preselection is kept.
						final int selectedIdx = _combo.getSelectionIndex();
						txt = selectedIdx < 0 ? _combo.getText() : _combo.getItem(selectedIdx);
						_combo.dispose();
					}

					// A table row disposed during editing receives nothing; otherwise
					// columnModified is followed by editCompleted.
					if(_tableItem != null && !_tableItem.isDisposed()) {

						_tableItem.setText(this._columnIndex, txt);

						_user.columnModified(_tableListener, txt, _rowIndex, this._columnIndex);
						_user.editCompleted();
					}
					else {
						if(_treeItem != null) {

							_treeItem.setText(this._columnIndex, txt);
							_user.columnModified(_tableListener, txt, _treeItem, this._columnIndex);
							_user.editCompleted();
						}
					}
					if(_debug_progress) {
						Debug.log.out("  - columnModified, text disposed");
					}
					break;
				}
			case SWT.Traverse:
				switch (e.detail) {

				// Escape reads nothing, so the cell keeps its old text; the editor is disposed
				// after the switch.
				case SWT.TRAVERSE_ESCAPE:
					break;

				case SWT.TRAVERSE_RETURN:
				{
					String txt = new String();
					if (_text != null) {
						txt = _text.getText().trim();
					} else  {
						if (_combo.isDisposed()) return;
						if (_combo.list == null || _combo.list.isDisposed()) return;
						
						final int selectedIdx = _combo.getSelectionIndex();
						txt = selectedIdx < 0 ? _combo.getText() : _combo.getItem(selectedIdx);
					}
					
					// The value is committed, then this listener is detached from the old editor
					// before the next one opens, because focusing the new editor makes the old one
					// lose focus and an attached FocusOut would commit again.
					if(_tableItem != null) {
						_tableItem.setText(_columnIndex, txt);
						if(_debug_progress) {
							Debug.log.out("  - column modified " + _columnIndex);
						}

						_user.columnModified(_tableListener, txt, _rowIndex, _columnIndex);
						if (_text != null) {
							_text.removeListener(SWT.FocusOut, this._this);
							_text.removeListener(SWT.Traverse, this._this);

							if(_debug_progress) {
								Debug.log.out("  - FocusOut, Traverse listeners removed");
							}

							if(_addKeyListener) {
								_text.removeKeyListener(this._this);
								if(_debug_progress) {
									Debug.log.out("  - keyListener removed");
								}
							}
						} else  if (_combo != null) {
							_combo.removeListener(SWT.FocusOut, this._this);
							_combo.removeListener(SWT.Traverse, this._this);
						}
						
						// Automatically edit next field
						ColumnInfo newItem = _tableListener.findNextEditCell(_rowIndex, _tableItem, _columnIndex, getEditColumns());
						
						if(newItem != null) {
							
							// A target column listed in _pulldownCols gets a combo, any other a
							// text editor with the numeric verifier when its TextData says so; the
							// create methods make the new listener current.
							boolean puldownColumnFound = false;
							for (int idx = 0; idx < _pulldownCols.length; idx++) {
								if (_pulldownCols[idx] == newItem.getColumnIndex()) {
									puldownColumnFound = true;
									break;
								}
							}
							
							if (!puldownColumnFound) {
							
								ValidatedText newText = new ValidatedText(_composite, SWT.NONE);
								for (int idx = 0; idx < _editCols.length; idx++) {
									if (_editCols[idx].getColumnIndex().intValue() == newItem.getColumnIndex() && _editCols[idx].isNumeric()) {
										newText.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
										break;
									}
								}
								
								if(_debug_progress) {
									Debug.log.out("  - creating listener for row: " + newItem.getRowIndex() + " column: " + newItem.getColumnIndex());
								}
								_tableListener.createTextListener(newText, newItem.getColumnIndex(), (TableItem)newItem.getItem(), newItem.getRowIndex());
							}
							else {
									final WPCCombo newCombo = new WPCCombo(_composite, SWT.NONE);
									if(_debug_progress) {
										Debug.log.out("  - creating listener for row: " + newItem.getRowIndex() + " column: " + newItem.getColumnIndex());
									}
									_tableListener.createComboListener(newCombo, newItem.getColumnIndex(), (TableItem)newItem.getItem(), newItem.getRowIndex());
							}
						}
						else {
							// With no next cell the editing session ends.
							_user.editCompleted();
						}
					}
					else if(_treeItem != null){

						_treeItem.setText(_columnIndex, txt);
						if(_debug_progress) {
							Debug.log.out("  - column modified " + _columnIndex);
						}
						
						_user.columnModified(_tableListener, txt, _treeItem, _columnIndex);
						_text.removeListener(SWT.FocusOut, this._this);
						_text.removeListener(SWT.Traverse, this._this);
						if(_debug_progress) {
							Debug.log.out("  - FocusOut, Traverse listeners removed");
						}
						
						if(_addKeyListener) {
							_text.removeKeyListener(this._this);
							if(_debug_progress) {
								Debug.log.out("  - keyListener removed");
							}
						}
						// The tree overload returns null, so no new editor opens here.
						ColumnInfo newItem = _tableListener.findNextEditCell(_rowIndex, _treeItem, _columnIndex, getEditColumns());
						if(newItem != null) {

							ValidatedText newText = new ValidatedText(_composite, SWT.NONE);
							for (int idx = 0; idx < _editCols.length; idx++) {
								if (_editCols[idx].getColumnIndex().intValue() == newItem.getColumnIndex() && _editCols[idx].isNumeric()) {
									newText.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
									break;
								}
							}
							if(_debug_progress) {
								Debug.log.out("  - creating listener for row: " + newItem.getRowIndex() + " column: " + newItem.getColumnIndex());
							}
							_tableListener.createTextListener(newText, newItem.getColumnIndex(), (TreeItem)newItem.getItem(), newItem.getRowIndex());
						}
					}
					break;
				}

				default:
					return;
				}
					
				// The editor this listener owns is disposed here in every Return or Escape case; a
				// newly opened editor belongs to a different TextListener.
				if (_text != null) {
					if (!_text.isDisposed()) {
						_text.dispose();
					}
				} else if (_combo != null) {
					if (!_combo.isDisposed()) {
						_combo.dispose();
					}
				}
				if(_debug_progress) {
					Debug.log.out("  - text disposed");
				}
				// Cancels the traversal itself, so Return or Escape does not also move focus out
				// of the editor.
				e.doit = false;
				break;
			}
		}
		
		/**
		 * Detaches from and disposes whichever editor is still alive; disposed widgets are
		 * skipped, so a second call does nothing more.
		 */
		public void dispose() {
			
			if (_text != null) {
				if (!_text.isDisposed()) {
					_text.removeListener(SWT.FocusOut, this._this);
					_text.removeListener(SWT.Traverse, this._this);
					if(_debug_progress) {
						Debug.log.out("TextListener.dispose() - removed FocusOut, Traverse listeners");
					}
	
					if(_addKeyListener) {
						_text.removeKeyListener(this._this);
						if(_debug_progress) {
							Debug.log.out("TextListener.dispose() - removed keyListener");
						}
					}
					_text.dispose();
				}
			}
			
			if (_combo != null) {
				if (!_combo.isDisposed()) {
					_combo.removeListener(SWT.FocusOut, this._this);
					_combo.removeListener(SWT.Traverse, this._this);
					if(_debug_progress) {
						Debug.log.out("TextListener.dispose() - removed FocusOut, Traverse listeners");
					}

					_combo.dispose();
				}
			}
		}
		
		public void keyPressed(KeyEvent e) {

			// Reports the stored row, 0 for tree editors, with the trimmed current text.
			String txt = _text.getText().trim();
			_user.keyPressed(e, _rowIndex, _columnIndex, txt);
		}
		
		public void keyReleased(KeyEvent e) {

			String txt = _text.getText().trim();
			_user.keyReleased(e, _rowIndex, _columnIndex, txt);
		}
		
	}
	
	/**
	 * Opens an editor from code on the row whose data is item, always in the first edit column.
	 * Any open editor is disposed first; nothing opens without edit columns or without a matching
	 * row.
	 */
	public void editItem(final Object item) {

		if (_textListener != null) {
			_textListener.dispose();
		}
		_textListener = null;
		
		if (_editCols.length <= 0) return;
		
		final int col = _editCols[0].getColumnIndex().intValue();
		
		if (_composite instanceof Table) {
			final Table table = (Table)_composite;
			TableItem tableItem = null;
			int rowIdx = 0;
			// Rows are compared to item by identity of getData, searched from the bottom, so with
			// duplicates the last row wins.
			for (int i = table.getItemCount() - 1; i >= 0; i--) {
				final TableItem potentialItem = table.getItem(i);
				if (potentialItem.getData() == item) {
					rowIdx = i;
					tableItem = potentialItem;
					break;
				}
			}
			if (tableItem == null) return;

			final ValidatedText text = new ValidatedText(table, SWT.NONE);
			for (int idx = 0; idx < _editCols.length; idx++) {
				if (_editCols[idx].getColumnIndex().intValue() == col && _editCols[idx].isNumeric()) {
					text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
					break;
				}
			}

			this.createTextListener(text, col, tableItem, rowIdx);
			// Only the table path calls editStarted.
			_user.editStarted();
		} else if (_composite instanceof Tree) {
			final Tree tree = (Tree)_composite;

			TreeItem treeItem = null;
			int rowIdx = 0;
			// Only top-level tree items are searched, matched by getText against item.toString();
			// with no break the last match wins.
			final TreeItem[] potentialItems = tree.getItems();
			for (int i = 0; i < potentialItems.length; i++) {
				if (potentialItems[i].getText().equals(item.toString())) {
					rowIdx = i;
					treeItem = potentialItems[i];
				}
			}
			if (treeItem == null) return;

			final ValidatedText text = new ValidatedText(tree, SWT.NONE);
			for (int idx = 0; idx < _editCols.length; idx++) {
				if (_editCols[idx].getColumnIndex().intValue() == col && _editCols[idx].isNumeric()) {
					text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
					break;
				}
			}
			
			this.createTextListener(text, col, treeItem, rowIdx);
		}
	}
	
	/**
	 * Result holder for findNextEditCell: the row item (TableItem or TreeItem), its row index and
	 * the target column.
	 */
	private class ColumnInfo  {

		private Object _item;

		private int _columnIndex;
		
		private int _rowIndex;
		
		public ColumnInfo() {
		}
		
		public Object getItem() {
			return _item;
		}
		
		public int getColumnIndex() {
			return _columnIndex;
		}
		
		public int getRowIndex() {
			return _rowIndex;
		}
		
		public void setItem(Object item) {
			this._item = item;
		}
		
		/**
		 * Sets the column index, not the row.
		 */
		public void setIndex(int index) {
			this._columnIndex = index;
		}

		public void setRowIndex(int index) {
			this._rowIndex = index;
		}

	};
	
	/**
	 * Double-click handler; its dispose also clears the current TextListener.
	 */
	private class SelectionListener implements Listener {
		
		public SelectionListener() {
		}
		
		public void handleEvent(Event event) {
			
			if (_composite instanceof Tree) {
				this.handleTreeEvent(event);
				return;
			}
			
			// Rows are scanned from the top visible one; a row none of whose cells meets the
			// client area ends the scan.
			final Rectangle clientArea = _composite.getClientArea();
			final Point pt = new Point(event.x, event.y);

			final Table table = (Table)_composite;

			int index = table.getTopIndex();
			while (index < table.getItemCount()) {

				boolean visible = false;

				final TableItem item = table.getItem(index);
				
				if (item.isDisposed()) return;
				
				for (int i = 0; i < table.getColumnCount(); i++) {
					
					final Rectangle rect = item.getBounds(i);
				
					// Within the hit cell, pulldown columns take precedence over edit columns and
					// edit columns over notify columns; the first match returns.
					if (rect.contains(pt)) {
						for (int p = 0; p < _pulldownCols.length; p++) {
							if (_pulldownCols[p] == i) {
								final int columnIndex = i;
								// The combo exists before the editability check and is disposed
								// again if the TableUser refuses.
								final WPCCombo combo = new WPCCombo(table, SWT.NONE);
								if (_user.isEditable(item, columnIndex)) {
									createComboListener(combo, columnIndex, item, index);
									_user.editStarted();
									
									if(_debug_progress) {
										Debug.log.out("SelectionListener.handleEvent() - created ComboListener");
									}
								} else {
									combo.dispose();
								}
								return;
							}
						}
						
						for (int e = 0; e < _editCols.length; e++) {
							if (_editCols[e].getColumnIndex().intValue() == i) {
								final int columnIndex = i;
								final ValidatedText text = new ValidatedText(table, SWT.NONE);
								if (_editCols[e].isNumeric()) {
									text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
								}
								if (_user.isEditable(item, columnIndex)) {
									createTextListener(text, columnIndex, item, index);
									_user.editStarted();
									
									if(_debug_progress) {
										Debug.log.out("SelectionListener.handleEvent() - created TextListener");
									}
								} else {
									text.dispose();
								}
								return;
							}
						}

						// Notify columns only report the click; no editor opens.
						for (int n = 0; n < _notifyCols.length; n++) {
							if (_notifyCols[n] == i) {
								if(_debug_progress) {
									Debug.log.out("Listener.handleEvent() - column Selected " + i);
								}
								_user.columnSelected(_this, i, item);
								return;
							}
						}
					}
					// A hit in a column listed nowhere does not return, so the scan goes on.
					if (!visible && rect.intersects(clientArea)) visible = true;
				}
				
				if (!visible) return;
				index++;
			}
		}
		
		/**
		 * The item under the point comes from Tree.getItem; trees have no pulldown columns, pass
		 * row -1 and do not call editStarted.
		 */
		public void handleTreeEvent(Event event) {
			
			final Point pt = new Point(event.x, event.y);

			final Tree tree = (Tree)_composite;
			final TreeItem item = tree.getItem(pt);
			if (item == null || item.isDisposed()) return;
			
			for (int i = 0; i < tree.getColumnCount(); i++) {
				
				final Rectangle rect = item.getBounds(i);
				
				if (rect.contains(pt)) {
					for (int e = 0; e < _editCols.length; e++) {
						if (_editCols[e].getColumnIndex().intValue() == i) {
							final int columnIndex = i;
							final ValidatedText text = new ValidatedText(tree, SWT.NONE);
							if (_editCols[e].isNumeric()) {
								text.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
							}
							if (_user.isEditable(item, columnIndex)) {
								createTextListener(text, columnIndex, item, -1);
								
								if(_debug_progress) {
									Debug.log.out("Listener.handleEvent() - creating listener for column: " + columnIndex);
								}
							} else {
								text.dispose();
							}
							return;
						}
					}
					
					for (int n = 0; n < _notifyCols.length; n++) {
						if (_notifyCols[n] == i) {
							if(_debug_progress) {
								Debug.log.out("Listener.handleEvent() - column Selected " + i);
							}
							_user.columnSelected(_this, i, item);
							return;
						}
					}
				}
			}
		}
		
		/**
		 * Disposes the active editor listener and clears the shared field.
		 */
		public void dispose() {
			if (_textListener != null) {
				_textListener.dispose();
			}
			_textListener = null;
		}
	}
	
	/**
	 * Disposes the active editor but leaves _textListener set; a later dispose on it skips widgets
	 * that are already disposed.
	 */
	public void reset() {
		
		if(_debug_progress) {
			Debug.log.out("TableListener.reset()");
		}		
		
		if (_textListener != null) {
			if(_debug_progress) {
				Debug.log.out("   - disposing text listener");
			}					
			_textListener.dispose();
		}
    }
}
