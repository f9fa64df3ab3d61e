/*
 * Shows a DataSet in a virtual SWT table whose items are filled lazily on demand, and simulates a
 * single selected column alongside the table's native row selection. A column header click records
 * the column in _selected_column, drops the row selection and clears all items so the SetData
 * listener repaints them with the highlight. fireSelectionChanged reports the row count and column
 * to registered listeners, and it drops the column first whenever rows are also selected. Blank
 * values are displayed as gray placeholder text.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.SwtUtils;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class DatasetTableViewer
{
	public DatasetTableViewer(Composite parent, DataSet dataset)
	{
		_dataset = dataset;
		_table = new Table(parent, SWT.VIRTUAL|SWT.FULL_SELECTION|SWT.MULTI|SWT.BORDER);
		// Runs whenever the virtual table needs an item's contents, including after clear or
		// clearAll has discarded it.
		_table.addListener(SWT.SetData, new Listener() {
			@Override
			public void handleEvent(Event event)
			{
				TableItem item = (TableItem)event.item;
	            if(_selected_column >= 0){
	            	item.setForeground(_selected_column, event.display.getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
	            	item.setBackground(_selected_column, event.display.getSystemColor(SWT.COLOR_LIST_SELECTION));
	            }
				// Empty strings are shown as BLANK_VALUE_REPLACEMENT in gray so blank cells stay
				// visible. For that cell the gray replaces the selected-column text color set
				// above.
				for(int col = _dataset.getNumberFields() - 1; col >= 0; col--){
            		String value = _dataset.getValue(col, event.index);
            		if(value.length() == 0){
            			item.setForeground(col, event.display.getSystemColor(SWT.COLOR_GRAY));
            			value = BLANK_VALUE_REPLACEMENT;
            		}
					item.setText(col, value);
				}
			}			
		});
		
		_column_selection_listener = new Listener(){
			@Override
			public void handleEvent(Event event)
			{
				TableColumn column = (TableColumn)event.widget;
				Table table = column.getParent();
				_selected_column  = table.indexOf(column);
				table.deselectAll(); //can't have both row and column selection
				// clearAll makes every item be fetched again, so the highlight moves to the new
				// column and leaves the old one.
				table.clearAll();
				fireSelectionChanged();
			}
		};
		_table.addListener(SWT.Selection, new Listener(){
			@Override public void handleEvent(Event event){ fireSelectionChanged(); }
		});
		_table.setHeaderVisible(true);
		_table.setLinesVisible(true);
		
		populateTable();
	}
	
	public void refreshValue(int column, int row, TableItem cached_item, String cached_value)
	{
		// With no live cached item, clearing the row lets the SetData listener rebuild it from the
		// dataset when it is next shown.
		if(cached_item == null || cached_item.isDisposed()){
			_table.clear(row);
			return;
		}
		if(cached_value == null){
			cached_value = _dataset.getValue(column, row);  //the caller did not supply the value
		}
		// A null color resets the foreground to the default, which removes any earlier gray or
		// highlight. A blank value takes precedence over the selected-column color.
		Color color = null;
		if(column == _selected_column) {	
			color = _table.getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT);
		}
		if(cached_value.length() == 0){
			color = _table.getDisplay().getSystemColor(SWT.COLOR_GRAY);
			cached_value = BLANK_VALUE_REPLACEMENT;
		}
		
		cached_item.setText(column, cached_value);
		cached_item.setForeground(column, color);
	}
		
	
	public void refreshDataset()
	{
		_selected_column = -1;
		// Redraw is suspended while columns are disposed and recreated so the table is not painted
		// half-built. The finally block restores it even if rebuilding throws.
		_table.setRedraw(false);
		try {
			SwtUtils.disposeAll(_table.getColumns());
			populateTable();
			_table.clearAll();
			_table.layout();
		} finally { 
			_table.setRedraw(true);
		}
		fireSelectionChanged();
	}
	
	public void removeColumn(int column)
	{
		_table.getColumn(column).dispose();
		// Keeps _selected_column pointing at the same column after the removal. For example, with
		// column 3 selected, removing column 1 gives 2, and removing the selected column itself
		// clears the selection. Listeners are notified only when the index changes.
		if(column == _selected_column){
			_selected_column = -1;
			fireSelectionChanged();
		} else if(_selected_column > column){
			_selected_column--;
			fireSelectionChanged();
		}
		//rebuild the layout from the remaining column widths
		TableLayout layout = new TableLayout();
		// Each remaining column's current width becomes its minimum, so columns keep their size
		// while extra space is shared equally.
		for(TableColumn tc: _table.getColumns()){
			layout.addColumnData(new ColumnWeightData(1, tc.getWidth(), true));
		}
		_table.setLayout(layout);
		_table.layout();
	}
	
	public void refreshValues()
	{
		// Updating the item count picks up added or removed rows before all items are cleared and
		// fetched again.
		_table.setItemCount(_dataset.getNumberRows());
		_table.clearAll();		
	}	
	
	private int getSuggestedMinimumColumnWidthPixels()
	{
		GC gc = new GC(_table);
		try{
			// For example, an average character width of 7 pixels gives 70. The GC is disposed in
			// finally because it holds a native resource.
			return gc.getFontMetrics().getAverageCharWidth() * MINIMUM_COLUMN_WIDTH_CHARACTERS;
		} finally {
			gc.dispose();
		}
	}
	
	private void populateTable()
	{
		// Takes the larger of the font-based width and 40 pixels. For example, a 3-pixel average
		// character width gives 30, so 40 is used.
		int minimum_column_width_pixels = Math.max(getSuggestedMinimumColumnWidthPixels(), MINIMUM_COLUMN_WIDTH_PIXELS );
		String[] fields = _dataset.getFieldNames();
		TableLayout layout = new TableLayout();
		for(String field: fields){
			TableColumn column = new TableColumn(_table, SWT.NONE);
			column.setText(field);
			// Equal weights split extra width evenly, while the minimum keeps narrow columns
			// readable.
			layout.addColumnData(new ColumnWeightData(1, minimum_column_width_pixels, true));
			column.addListener(SWT.Selection, _column_selection_listener);
		}
		_table.setLayout(layout);
		_table.setItemCount(_dataset.getNumberRows());
	}
	
	public Table getControl()
	{
		return _table;
	}
	
	void fireSelectionChanged()
	{
		//the selection of both rows and columns is likely to be as a result of user error.  Because
		//the dataset table viewer does not support this as a selection we use it as an indication to clear our state
		int count = _table.getSelectionCount();
		if(count > 0 && _selected_column >= 0) {
			_selected_column = -1;
			_table.clearAll();
		}
		
		// The current column index is passed as well, so listeners receive -1 once row selection
		// has cancelled it.
		for(DatasetSelectionListener listener : _row_listeners){
			listener.selectionChanged(this, count, _selected_column);	
		}		
	}
		
	public int getSelectedColumn()
	{
		return _selected_column;
	}
	
	public void addRowSelectionListener(DatasetSelectionListener listener)
	{
		Assert.isNotNull(listener);
		// Assert.isNotNull throws on null, so fireSelectionChanged never meets a null listener.
		_row_listeners = (DatasetSelectionListener[]) ArrayUtils.addTo(_row_listeners, listener);
	}

	public void removeRowSelectionListener(DatasetSelectionListener listener)
	{
		_row_listeners = (DatasetSelectionListener[]) ArrayUtils.removeFrom(_row_listeners, listener);
	}

	
	
	public static interface DatasetSelectionListener
	{
		/**
		 * column is -1 when no column is selected.
		 */
		public void selectionChanged(DatasetTableViewer viewer, int number_selected_rows, int column);
	}
	
	
	
	private DatasetSelectionListener[] _row_listeners = new DatasetSelectionListener[0];	
	private final Listener  _column_selection_listener;
	int _selected_column = -1;  //table does  not really support row and column selection, but we simulate it.
	/**
	 * Package-visible so the row snapshot can read field names and cell bytes directly.
	 */
	final DataSet _dataset;
	private final Table _table;

	private static final int MINIMUM_COLUMN_WIDTH_CHARACTERS = 10;
	private final static int MINIMUM_COLUMN_WIDTH_PIXELS = 40;

	static final String BLANK_VALUE_REPLACEMENT =  TextFactory.getText("<blank>");
	
	
}
