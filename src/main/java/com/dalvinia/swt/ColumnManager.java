package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.util.StringUtils;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;

/**
 * Components that display a list of items (tables or trees) often have columns when they are displayed.  This can be
 * problematic because size varies by user, and font size for some components have a tendency to change (made larger or 
 * smaller) depending on the window and the resolution used.  
 * 
 * To handle this, the ColumnManager dynamically sets the size of each column in the associated component based on the 
 * width of the component they are attached to.  If more than one variable column, the extra space is split between those
 * columns.  It also allows columns to be hidden and a column to be marked as selected.
 * 
 * Lastly it allows for tooltips to be drawn if the column width and the data require that a tooltip be displayed to see
 * all of the content.
 * 
 */
public class ColumnManager
{
	public static boolean _debug_progress = DebugProperties.getDebugState("ColumnManager.progress");;
	public static boolean _debug_size = DebugProperties.getDebugState("ColumnManager.size");;
	private ColumnUser _prov;
	private IDialogSettings _settings;
	private int[] _initial_column_sizes;
	private int[] _current_column_sizes;
	private int NUMBER_COLS;
	private Composite _parent;
	private Composite _body;
	private Object _columns[];
	private boolean _resizing;
	private int inset = 5;
	private ColumnData[] _colData;
	private Image fail = WPImageCache.getInstance().getImage("goalfail.gif");
	private TooltipController _tooltipController;
	private int _selectedColumn = -1;	// the column the user has selected, if any
	private boolean _notifySelections = false;
	
	public ColumnManager(ColumnUser prov, int numColumns, String settingsGroup)
	{
		_prov = prov;
		_settings = WpiCore.getDefault().getSettings(settingsGroup);	// be sure to null out when done, to allow for settings to be garbage collected
		NUMBER_COLS = numColumns;
		_resizing = false;
		_colData = new ColumnData[NUMBER_COLS];
	}
	
	
	
	/**
	 * Convenience constructor to use when no settings are used for the particular call
	 * 
	 * @param prov
	 * @param column_sizes
	 */
	public ColumnManager(ColumnUser prov, int numColumns, int[] column_sizes)
	{
		this(prov, numColumns, column_sizes, false);
	}
	
	/**
	 * Constructor
	 * 
	 * @param prov
	 * @param numColumns
	 *            - the number of columns for this table
	 * @param column_sizes
	 *            - the initial column sizes
	 * @param notifyColumnSelect
	 * 				- if the column select event should be notified to the provider
	 */
	public ColumnManager(ColumnUser prov, int numColumns, int[] column_sizes, boolean notifyColumnSelect)
	{
		_prov = prov;
		NUMBER_COLS = numColumns;
		_notifySelections = notifyColumnSelect;
		_initial_column_sizes = column_sizes;
		_resizing = false;
		_colData = new ColumnData[NUMBER_COLS];
	}
	
	public void setSettingsGroup(String group)
	{
		_settings = WpiCore.getDefault().getSettings(group);
	}
	
	/**
	 * Dispose of column data
	 */
	public void dispose()
	{
		// Only columns that are not yet disposed are unhooked. The fields are nulled afterwards so
		// the settings and the provider can be collected.
		if (_columns != null)
		{
			for (int i = 0; i < _columns.length; i++)
			{
				
				if (_columns[i] instanceof TableColumn)
				{
					TableColumn tc = (TableColumn) _columns[i];
					if (!tc.isDisposed())
					{
						// The data slot holds whichever listener this class stored last; when
						// selections are notified, that is the provider.
						Listener listener = (Listener) tc.getData();
						if (listener != null)
							tc.removeListener(SWT.Selection, listener);
					}
				}
				else if (_columns[i] instanceof TreeColumn)
				{
					TreeColumn tc = (TreeColumn) _columns[i];
					if (!tc.isDisposed())
					{
						tc.getData();
					}
				}
			}
		}
		
		_tooltipController = null;
		_columns = null;
		_colData = null;
		_initial_column_sizes = null;
		_prov = null;
		_settings = null;
	}
	
    /**
     * Creates a column inside a tree
     * @param parent - the parent composite containing the column
     * @param cd - the column data
     * @param idx - the current column index
     * @return the tree column
     */
    private TreeColumn createTreeColumn(final Tree parent, ColumnData cd, int idx){
    	final TreeColumn tc = new TreeColumn(parent, SWT.LEFT);
		tc.setText(cd.getTitle());
		tc.setResizable(true);
		int[] cols = getColumnSizes();
		// Restored widths are used only when the stored array has exactly one entry per column.
		if (cols != null && cols.length > 0 && _colData.length == cols.length)
			tc.setWidth(cols[idx]);
		else
			tc.setWidth(cd.getMinWidth());
		if (cd.isSortable())
			setSortListener(idx, tc);
		tc.addControlListener(_column_resize_listener);
		if (_debug_progress)
			Debug.log.out("ColumnManager.createTreeColumn() - created column " + cd.getTitle() + " at index " + idx);
		return tc;
    }

	/** Adds columns to the specified table, using specified column info
	 * @param parent - the parent Composite containing the table being sorted on a column
	 * @param colData
	 *            - the column description
	 * @return columns - a handle to the columns
	 */
	public Object[] createColumns(Composite parent, ColumnData[] colData, Composite body)
	{
		_body = body;
		_parent = parent;
		_parent.setToolTipText("");
		_colData = colData;
		_columns = new Object[NUMBER_COLS];

		for (int i = 0; i < _columns.length; i++)
		{
			// Parents other than Tree or Table leave the slot null.
			if ( parent instanceof Tree ) {
				_columns[i] = createTreeColumn((Tree)parent, colData[i], i);
			} else if ( parent instanceof Table ) {
				_columns[i] = createTableColumn((Table)parent, colData[i], i);
			}
		}
		

		// used to check for resizing of the parent body
		_body.getParent().addControlListener(new CompositeResizeListener(_body.getParent(), this));

		// create info for each column header (maximum size) based on initial values
		
		int imgWidth;
		try
		{
			imgWidth = fail.getBounds().width;
		}
		catch (Exception e)
		{
			// If the image bounds cannot be read, 20 pixels is reserved for the image instead.
			imgWidth = 20;
		}
		GC gc = new GC(parent);
		gc.setFont(parent.getFont());
		FontMetrics fm = gc.getFontMetrics();
		// Same sizing rule as the layout: the character width plus 20 percent, times the column's
		// character count, plus room for the image and the inset.
		int charSize = (int) (fm.getAverageCharWidth() * 1.2);
		gc.dispose();
		for (int i = 0; i < NUMBER_COLS; i++)
		{
			_colData[i].setLength(charSize * _colData[i].getNumChars() + imgWidth + inset);
			// set alignment of the column in parent
			if ( _parent instanceof Tree ) {
				((TreeColumn)_columns[i]).setAlignment(_colData[i].getAlignment());				
			} else if ( _parent instanceof Table ) {
				((TableColumn)_columns[i]).setAlignment(_colData[i].getAlignment());				
			}
		}
		
		// tooltip controller is used to get the item and column that the mouse is on, 
		// if a tooltip should be displayed for the item
		_tooltipController = new TooltipController(_parent, _prov, NUMBER_COLS);

		// now the columns are created, need to add the provider as a selection listener
		if ( _notifySelections && _parent instanceof Table && _prov instanceof TableManager) {
			// Header clicks are also forwarded to the provider, which is stored as the column's
			// data.
			for (int i=0; i < NUMBER_COLS; ++i) {
				((TableColumn)_columns[i]).addListener(SWT.Selection, (TableManager)_prov);
				((TableColumn)_columns[i]).setData(_prov);
			}
		}
		if ( _notifySelections && _parent instanceof Tree && _prov instanceof TableManager) {
			for (int i=0; i < NUMBER_COLS; ++i) {
				((TreeColumn)_columns[i]).addListener(SWT.Selection, (TableManager)_prov);
				((TreeColumn)_columns[i]).setData(_prov);
			}
		}
		
		return _columns;
	}

    /**
	 * Creates a table column
     * @param parent - the parent composite containing the column
     * @param cd - the column data
     * @param idx - the current column index
     * @return the table column
     */
	public TableColumn createTableColumn(Table parent, ColumnData cd, int idx) {
		// create this column
    	final TableColumn tc = new TableColumn(parent, SWT.LEFT);
    	String title = "";
    	if ( cd.getTitle() != null ) {
    		title = cd.getTitle();
    		tc.setText(title);
    	}
    	if ( cd.getDescription() != null )
    		tc.setToolTipText(cd.getDescription());
    	else
    		tc.setToolTipText(title);
		tc.setResizable(true);
		
    	// set the widget size based on current restored settings
		int[] cols = getColumnSizes();
		// A restored width is used only when the stored array has one entry per column and that
		// entry is not negative. Otherwise the column starts at its minimum width.
		if (cols != null && cols.length > 0 && 
			_colData.length == cols.length &&
			cols[idx] >= 0 ) {
			tc.setWidth(cols[idx]);
		} else {
			tc.setWidth(cd.getMinWidth());
		}
		
		// if this column is sortable, listen for sort requests on it
 		if (cd.isSortable()) {
 			setSortListener(idx, tc);
 		}
 
		// listen for column resizes, and take action when needed
 		tc.addControlListener(_column_resize_listener);

		if (_debug_progress)
			Debug.log.out("ColumnManager.createTableColumn() - created column " + title + " at index " + idx);
    	return tc;
    }
	
    /**
     * The listener is kept in the widget's data slot so that dispose can remove it.
     */
    private void setSortListener(int index, Widget w) {
    	Listener listener = _prov.getColumnListener(index);
    	if ( listener != null ) {
    		w.addListener(SWT.Selection, listener);   	
    		// stored as data, so that it can be removed later
    		w.setData(listener);
    	}
    }

	class ResizeListener extends ControlAdapter
	{
		public void controlResized(ControlEvent e)
		{
			if (e.getSource() instanceof Item)
			{
				// Disposed columns are ignored, so tearing down the table does not write sizes
				// back to the settings.
				if (!((Item)e.getSource()).isDisposed())
					resizeOccurred();
			}
		}
	}

	/**
	 * Each parent this column manager might use, has a different call to hide the column
	 * @param	columnsToHide - the column number to hide.  Column numbers go from 0 to N-1.
	 * 							So if the second column should be hidden, it would be column number 1
	 */
	public void hideColumns(int[] columnsToHide)
	{
		// Setting the flag keeps the width changes below from being saved as user choices.
		_resizing = true;
		synchronized (_colData)
		{
			for (int i = 0; i < columnsToHide.length; i++)
			{
				if ( _columns[columnsToHide[i]] instanceof TreeColumn )
				{
					TreeColumn tc = (TreeColumn) _columns[columnsToHide[i]];
					// Width 0 together with not resizable keeps the user from dragging a hidden
					// column back open.
					tc.setWidth(0);
					tc.setResizable(false);
					_colData[columnsToHide[i]].setHidden(true);
				}
				else if ( _columns[columnsToHide[i]] instanceof TableColumn )
				{
					TableColumn tc = (TableColumn) _columns[columnsToHide[i]];
					tc.setWidth(0);
					tc.setResizable(false);
					_colData[columnsToHide[i]].setHidden(true);
				}
				if (_debug_progress)
					Debug.log.out("ColumnManager.hideColumns() - column hidden " + columnsToHide[i]);
			}
			
			// Re-lays out the visible columns so the freed space is redistributed.
			contentChanged();
		}
		_parent.redraw();
		_resizing = false;
	}
	
	/**
	 * Shows the columns requested.  All columns specified in columnsToShow must be already be part of the
	 * column data - this routine does not create the data, just shows it if it is hidden.
	 * 
	 * @param columnsToShow
	 */
	public void showColumns( int[] columnsToShow ) {
		if (_colData == null)
			return;
		synchronized (_colData)
		{
			for ( int i = 0; i < columnsToShow.length; i++ ) {
				if ( _columns[columnsToShow[i]] instanceof TreeColumn ) {
					TreeColumn tc = (TreeColumn) _columns[columnsToShow[i]];
					// The width is not set here. The following contentChanged gives the column
					// either its saved width or an automatic one.
					tc.setResizable(true);
					_colData[columnsToShow[i]].setHidden(false);			
				} else if ( _columns[columnsToShow[i]] instanceof TableColumn ) {
					TableColumn tc = (TableColumn) _columns[columnsToShow[i]];
					tc.setResizable(true);
					_colData[columnsToShow[i]].setHidden(false);
				}
				if (_debug_progress)
					Debug.log.out("ColumnManager.showColumns() - column shown " + columnsToShow[i]);
			}
			contentChanged();
		}
		_parent.redraw();
	}
	
	public int[] getColumnSizes()
	{
		// With a settings group, saved sizes win and an empty array means none were saved. Without
		// one, the constructor's initial sizes are returned, and these may be null.
		if (_settings != null)
		{
			synchronized (_settings)
			{
				String colSizes = _settings.get(_prov.getSettingsKey());
				if (colSizes == null)
				{
					if (_debug_progress)
						Debug.log.out("ColumnManager.getColumnSizes() - " + _prov.getSettingsKey() + " no saved column sizes");
					return new int[0];
				}
				return StringUtils.decodeIntegerArray(colSizes);
			}
		}
		else
			return _initial_column_sizes;
	}
	
	/**
	 * This routine sets each column to its saved value.  Hidden columns are
	 * kept at zero width.
	 */
	public void restoreColumnSizes()
	{
		_resizing = true;
		
		// set each column to the saved value.  If the number of columns is now different
		// than the number of saved entries, it will be inconsistent for this column only
		int[] sizes = getColumnSizes();
		// Saved entries beyond the current column count are ignored, and columns with no saved
		// entry keep their current width.
		for (int i = 0; i < sizes.length; i++)
		{
			if (i < _colData.length)
			{
				if ( !_colData[i].isHidden() )
				{
					if ( _columns[i] instanceof TreeColumn ) {
						((TreeColumn) _columns[i]).setWidth(sizes[i]);
					} else if ( _columns[i] instanceof TableColumn )
						((TableColumn) _columns[i]).setWidth(sizes[i]);
				}
				else
				{
					if (_columns[i] instanceof TreeColumn)
					{
						((TreeColumn) _columns[i]).setWidth(0);
						((TreeColumn) _columns[i]).setResizable(false);
					}
					else if (_columns[i] instanceof TableColumn)
					{
						((TableColumn) _columns[i]).setWidth(0);
						((TableColumn) _columns[i]).setResizable(false);
					}
				}
			}
		}
		_parent.redraw();
		_resizing = false;
	}
	
	/**
	 * Updates the contents of this Column such that the max number of characters is len
	 * 
	 * @param col
	 * @param len
	 */
	public void addColSize(int col, int len)
	{
		// The recorded character count only grows; a shorter length leaves it unchanged.
		if (_colData[col].getNumChars() < len)
		{
			if (_debug_size)
				Debug.log.out("ColumnManager.addColSize() - column " + col + " set to " + len);
			_colData[col].setNumChars(len);
		}
	}
	
	/**
	 * Updates the contents of this Column and the min size based on the new size You normally wouldn't call both
	 * addColSize() and updateMinWidth(), as updateMinWidth() does both for you
	 * 
	 * @param col
	 * @param len
	 */
	public void updateMinWidth(int col, int len)
	{
		addColSize(col, len);
		// measure the average character width for the parent's font
		GC gc = new GC(_parent);
		gc.setFont(_parent.getFont());
		FontMetrics fm = gc.getFontMetrics();
		int charSize = (int) (fm.getAverageCharWidth() * 1.2);
		gc.dispose();
		// A fixed 20 pixels is reserved for the image here. With an 8-pixel character and 10
		// characters the minimum becomes 105.
		int newSize = charSize*len + 20 + inset;
		// The minimum width only ever grows.
		if (_colData[col].getMinWidth() < newSize)
		{
			if (_debug_size)
				Debug.log.out("ColumnManager.updateMinWidth() - column " + col + " min set to " + newSize);
			_colData[col].setMinWidth(newSize);
		}
	}
	
	public int getNumChars(int col)
	{
		return _colData[col].getNumChars();
	}

	public void setComposite(Composite body)
	{
		_body = body;
	}

	public String buildColumnRestoreInfo()
	{
		int[] colsizes = updateCurrentColumnSizes();
		return StringUtils.encodeIntegerArray(colsizes);
	}

	public int[] updateCurrentColumnSizes()
	{
		_current_column_sizes = new int[NUMBER_COLS];
		for (int i = 0; i < NUMBER_COLS; i++)
		{
			// Hidden columns record their minimum width rather than 0, so a restore after they are
			// shown again gives them a usable width.
			if (_colData[i].isHidden())
				_current_column_sizes[i] = _colData[i].getMinWidth();
			else
			{
				if ( _parent instanceof Tree )
					_current_column_sizes[i] = ((TreeColumn) _columns[i]).getWidth();
				else if ( _parent instanceof Table )
					_current_column_sizes[i] = ((TableColumn) _columns[i]).getWidth();
			}
			if (_debug_progress)
				Debug.log.out("ColumnManager.updateCurrentColumnSizes() - column " + i + " width: " + _current_column_sizes[i]);
		}

		return _current_column_sizes;
	}
	
	public int[] getCurrentColumnSizes()
	{
		// Order of preference: the last measured sizes, then the initial sizes, then a fresh
		// measurement.
		if (_current_column_sizes != null)
			return _current_column_sizes;
		if (_initial_column_sizes != null)
			return _initial_column_sizes;
		
		return updateCurrentColumnSizes();
	}

	public void resizeOccurred()
	{
		// Programmatic layout changes set this flag, so only user-driven resizes get past here.
		if (_resizing)
			return;
		// When the provider allows saving, widths are written under its settings key, which needs
		// a settings group. Otherwise only the in-memory copy is refreshed.
		if (_prov.validToSave())
		{
			_settings.put(_prov.getSettingsKey(), buildColumnRestoreInfo());
		}
		else
			updateCurrentColumnSizes();
	}

	public void redrawSizedComponent()
	{
		if (_debug_progress)
			Debug.log.out("ColumnManager.redrawSizedComponent() -");
		if (_colData == null)
			return;
		synchronized (_colData)
		{
			// Marks the layout as programmatic, so the column resize listener does not save these
			// widths as user settings. The flag is cleared only at the end of this block.
			_resizing = true;
			
			_body.setRedraw(false);
			int width = 0;
			
			// the available width is taken from the first ancestor of the body that
			//  already has a non-zero width
			Composite comp = _body.getParent();
			// The available width comes from the nearest ancestor of the body whose width is
			// already non-zero, less one inset on each side; an ancestor 810 pixels wide gives
			// 800. Later ancestors are walked only for logging.
			while (comp != null)
			{
				if ((width == 0) && (comp.getSize().x != 0))
				  width = comp.getSize().x - inset - inset;
				if (_debug_size)
					Debug.log.out("width: " + width + " composite: " + comp.toString());
				comp = comp.getParent();
			}
			// When no ancestor has been laid out yet, 500 pixels is used until a later resize
			// event runs this again.
			if (width == 0)
				width = 500;
			if (_debug_size)
				Debug.log.out("ColumnManager.redrawSizedComponent() - table width: " + width);
			GC gc = new GC(_parent);
			gc.setFont(_parent.getFont());
			FontMetrics fm = gc.getFontMetrics();
			// Average character width plus 20 percent, truncated: an average of 7 pixels gives 8.
			int charSize = (int) (fm.getAverageCharWidth() * 1.2);
			gc.dispose();
			int imgWidth = fail.getBounds().width;
			int[] newSizes = new int[NUMBER_COLS];
			for (int i = 0; i < NUMBER_COLS; i++)
			{
				// Widest content width: 8 pixels per character times 10 characters, plus a
				// 16-pixel image and the 5-pixel inset, gives 101.
				newSizes[i] = charSize * getNumChars(i) + imgWidth + inset;
			}
			int[] maxSizes = new int[NUMBER_COLS];
			for (int i = 0; i < NUMBER_COLS; i++)
			{
				// A column is never laid out narrower than its minimum width.
				maxSizes[i] = (newSizes[i] > _colData[i].getMinWidth() ? newSizes[i] : _colData[i].getMinWidth());
			}
			int max_size = 0;
			int numHidden = 0;
			for (int i = 0; i < NUMBER_COLS; i++)
			{
				if (!_colData[i].isHidden())
				{
					max_size += maxSizes[i];
					setWidth(i, maxSizes[i]);
				}
				else
					numHidden++;
			}
			
			int lineWidth = 0;
			if ( _parent instanceof Tree )
				lineWidth = ((Tree) _parent).getGridLineWidth();
			else if ( _parent instanceof Table )
				lineWidth = ((Table) _parent).getGridLineWidth();
			// Grid lines sit only between visible columns: four columns with one hidden and a line
			// width of 1 add 2 pixels.
			max_size += (NUMBER_COLS - numHidden - 1) * lineWidth;	// the size of the maximum grid lines

			// see if it can all fit
			int numVarCols = 0;
			for (int i = 0; i < NUMBER_COLS; i++)
			{
				if ((_colData[i].shouldFillRemainingSpace()) && (!_colData[i].isHidden()))
					numVarCols++;
			}
			// A negative remainder means the widest sizes do not fit. The second pass keeps
			// show-max and fill columns at their widest and shrinks the rest to their minimum
			// widths.
			int remainder = width - max_size;
			if (remainder < 0)
			{
				// try minimum size for those that should fit space
				int min_size = 0;
				for (int i = 0; i < NUMBER_COLS; i++)
				{
					if (!_colData[i].isHidden())
					{
						if (_colData[i].isShowMax())
						{
							min_size += maxSizes[i];
							setWidth(i, maxSizes[i]);
						}
						else if (_colData[i].shouldFillRemainingSpace())
						{
							min_size += maxSizes[i];
							setWidth(i, maxSizes[i]);
						}
						else
						{
							min_size += _colData[i].getMinWidth();
							setWidth(i, _colData[i].getMinWidth());
						}
					}
				}
				// If even that does not fit, the columns keep the widths just set and no extra
				// space is handed out.
				remainder = width - (min_size + (NUMBER_COLS - numHidden - 1) * lineWidth);	// the size of the
																							// maximum grid lines
				if (remainder >= 0)
				{
					if (_debug_size)
						Debug.log.out("ColumnManager.redrawSizedComponent() - min var columns ");
					
					// fill in variable at minimum
					if (numVarCols > 0)
					{
						// divide the number between the variable columns and redraw the table
						int space = remainder / numVarCols;
						if (_debug_size)
							Debug.log.out("   - adding extra space to var cols: " + space);
						// The extra space is an integer share, so 103 spare pixels over 2 fill
						// columns gives 51 each and leaves 1 pixel unused. Base widths are the
						// ones just set, read back from the widgets.
						divideVariableSpace(space, updateCurrentColumnSizes());
					}
				}
			}
			else
			{
				if (_debug_size)
					Debug.log.out("ColumnManager.redrawSizedComponent() - max size all columns ");
				// fill in all at max
				if (numVarCols > 0)
				{
					// divide the number between the variable columns and redraw the table
					int space = remainder / numVarCols;
					if (_debug_size)
						Debug.log.out("   - adding extra space to var cols: " + space);
					// Here the base widths are the widest sizes, which every visible column was
					// set to above.
					divideVariableSpace(space, maxSizes);
				}
			}
			_body.setRedraw(true);
			
			_resizing = false;
		}
	}

	private void divideVariableSpace(int space, int[] maxSizes)
	{
		for (int i = 0; i < NUMBER_COLS; i++)
		{
			if ((_colData[i].shouldFillRemainingSpace()) && (!_colData[i].isHidden()))
			{
				setWidth(i, maxSizes[i] + space);
			}
		}
	}

	private void setWidth(int idx, int width)
	{
		if (_parent instanceof Tree)
		{
			((TreeColumn) _columns[idx]).setWidth(width);
			((TreeColumn) _columns[idx]).setResizable(true);
			if (_debug_size)
				Debug.log.out("ColumnManager.setWidth() - column: " + idx + " width: " + width);
		}
		else if (_parent instanceof Table)
		{
			((TableColumn) _columns[idx]).setWidth(width);
			((TableColumn) _columns[idx]).setResizable(true);
			if (_debug_size)
				Debug.log.out("ColumnManager.setWidth() - column: " + idx + " width: " + width);
		}
	}

	private class CompositeResizeListener extends ControlAdapter
	{
		private Composite _body;
		private ColumnManager _mgr;
		
		CompositeResizeListener(Composite body, ColumnManager mgr)
		{
			_body = body;
			_mgr = mgr;
		}
		
		public void controlResized(ControlEvent e)
		{
			if (e.getSource() == _body)
			{
				if (!_body.isDisposed())
				{
					// Automatic sizing on a resize runs only while there are no saved or initial
					// sizes; otherwise the user's widths are kept.
					if ((_mgr.getColumnSizes() == null) || (_mgr.getColumnSizes().length == 0))
						_mgr.redrawSizedComponent();
				}
			}
		}
	}

	private final ResizeListener _column_resize_listener = new ResizeListener();

	public boolean isResizing()
	{
		return _resizing;
	}

	public boolean isShowingColumn(int columnIndex) {
		return !_colData[columnIndex].isHidden();
	}
	
	public void contentChanged()
	{
		// Saved or initial sizes take precedence over automatic sizing.
		if ((getColumnSizes() != null) && (getColumnSizes().length > 0))
			restoreColumnSizes();
		else
			redrawSizedComponent();
	}

	public int getNumberColumns()
	{
		return _colData.length;
	}
		
	/**
	 * Adds a table column to the current set of columns and updates data to know about this column
	 *
	 * @param cd - the column data for the new column
	 */
	public void addTableColumn(ColumnData cd) {
		// The count is raised first so the new arrays have room for the added column. This
		// requires initial sizes for every old column and a Table parent.
		NUMBER_COLS++;
		ColumnData[] newColumnData = new ColumnData[NUMBER_COLS];
		int[] newInitialSizes = new int[NUMBER_COLS];
		Object[] newCols = new Object[NUMBER_COLS];

		for (int i=0; i < NUMBER_COLS-1; ++i) {
			newColumnData[i] = _colData[i];
			newInitialSizes[i] = _initial_column_sizes[i];
			newCols[i] = _columns[i];
		}
		newColumnData[NUMBER_COLS-1] = cd;
        newInitialSizes[NUMBER_COLS-1] = cd.getInitialSize();
		_colData = newColumnData;
		_initial_column_sizes= newInitialSizes;
		_columns = newCols;
		
		// The column is created only after _colData is replaced, since createTableColumn compares
		// the saved sizes against _colData.length.
		_columns[NUMBER_COLS-1] = createTableColumn((Table)_parent, _colData[NUMBER_COLS-1], NUMBER_COLS-1);
		int imgWidth = fail.getBounds().width;
		GC gc = new GC(_parent);
		gc.setFont(_parent.getFont());
		FontMetrics fm = gc.getFontMetrics();
		int charSize = (int) (fm.getAverageCharWidth() * 1.2);
		gc.dispose();
		_colData[NUMBER_COLS-1].setLength(charSize * _colData[NUMBER_COLS-1].getNumChars() + imgWidth + inset);


		updateCurrentColumnSizes();
		((TableColumn)_columns[NUMBER_COLS-1]).setAlignment(_colData[NUMBER_COLS-1].getAlignment());								

		// tooltip controller is used to get the item and column that the mouse is on, 
		// if a tooltip should be displayed for the item
		if ( _tooltipController != null )
			_tooltipController.dispose();
		// The tooltip controller is built for a fixed column count, so it is replaced whenever the
		// count changes.
		_tooltipController = new TooltipController(_parent, _prov, NUMBER_COLS);

		
		// now the column is created, need to add this as a SWT.Selection listener
		// event
		if ( _notifySelections && _parent instanceof Table && _prov instanceof TableManager) {
			((TableColumn)_columns[NUMBER_COLS-1]).addListener(SWT.Selection, (TableManager)_prov);
			((TableColumn)_columns[NUMBER_COLS-1]).setData(_prov);
		}
	}

	/**
	 * Mechanism to remove a column from the column manager - this is not expected to be common
	 * 
	 * @param columnIndex - the column to remove, counted from 1
	 */
	public void removeTableColumn(int columnIndex) {
		// columnIndex counts from 1, so every array is indexed with columnIndex-1. The current
		// sizes must already have been measured.
		ColumnData[] newColumnData = new ColumnData[NUMBER_COLS-1];
		int[] newInitialSizes = new int[NUMBER_COLS-1];
		int[] newCurrentSizes = new int[NUMBER_COLS-1];
		Object[] newCols = new Object[NUMBER_COLS-1];
		
		// the column being removed is selected, unselect it first
		if ( columnIndex-1 == _selectedColumn ) {
			// this column is now unselected
			_selectedColumn = -1;
			// change back the text since the column is no longer selected
			((TableColumn)_columns[columnIndex-1]).setText(_colData[columnIndex-1].getTitle());
			if ( _prov instanceof TableManager ) {
				((TableManager)_prov).columnDeselected();
			}
		}
	
		// find the column and update the data 
		for (int i=0; i < NUMBER_COLS; ++i) {
			if ( i < columnIndex-1 ) {
				newColumnData[i] = _colData[i];
				newInitialSizes[i] = _initial_column_sizes[i];
				newCurrentSizes[i] = _current_column_sizes[i];
				newCols[i] = _columns[i];				
			} else if ( i > columnIndex-1 ) {
				newColumnData[i-1] = _colData[i];
				newInitialSizes[i-1] = _initial_column_sizes[i];
				newCurrentSizes[i-1] = _current_column_sizes[i];
				newCols[i-1] = _columns[i];				
			}
		}
	
		_colData = newColumnData;
		_initial_column_sizes = newInitialSizes;
		_current_column_sizes = newCurrentSizes;

		// The widget is disposed through the old array before that array is replaced, since the
		// new array no longer holds it.
		int removeIndex = columnIndex-1;
		((TableColumn)_columns[removeIndex]).dispose();

		// need to reset the tooltip controller, as that is based on the number of columns in the table
		if ( _tooltipController != null )
			_tooltipController.dispose();

		_columns = newCols;
		_tooltipController = new TooltipController(_parent, _prov, NUMBER_COLS-1);

		// Decremented last because the copy loop above runs over the old count.
		NUMBER_COLS--;
	}

	/**
	 * Sets the column to be selected, in this case prepends "* " to the column header.
	 * If any column index passed is less than 0 or greater than the number of columns 
	 * known about, it is ignored and nothing changes.
	 * 
	 * @param colIdx - the column index of the column being selected
	 */
	public void setColumnSelected(int colIdx) {
		if (_debug_progress)
			Debug.log.out("ColumnManager.setColumnSelected() - " + colIdx);
		if ( _parent instanceof Table ) {
			// first the old
			if ( _selectedColumn >= 0 && _selectedColumn < _columns.length ) {
				// need to remove the asterisk next to this column
				((TableColumn)_columns[_selectedColumn]).setText(_colData[_selectedColumn].getTitle());
			}
			// then the new
			if ( colIdx >= 0 && colIdx < _columns.length ) {
				((TableColumn)_columns[colIdx]).setText("* " + _colData[colIdx].getTitle());
				_selectedColumn = colIdx;
			}
		} else if ( _parent instanceof Tree ) {
			if ( _selectedColumn >= 0 && _selectedColumn < _columns.length ) {
				((TreeColumn)_columns[_selectedColumn]).setText(_colData[_selectedColumn].getTitle());				
			}
			if ( colIdx >= 0 && colIdx < _columns.length ) {
				((TreeColumn)_columns[colIdx]).setText("* " + _colData[colIdx].getTitle());
				_selectedColumn = colIdx;				
			}
		}
	}
	
	/**
	 * Finds the column number based on the column (Table or Tree) column object
	 * 
	 * @param w
	 * @return - the column index, -1 if not found
	 */
	public int getColumn(Widget w) {
		for (int i=0 ; i < _columns.length; ++i) {
			if ( _columns[i] == w ) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Changes the title and display name of a column, based on index
	 * 
	 * @param columnIndex
	 * @param newTitle
	 */
	public void setColumnTitle(int columnIndex, String newTitle) {
		if ( columnIndex >= 0 && columnIndex < _columns.length ) {
			_colData[columnIndex].setTitle(newTitle);
			if ( _parent instanceof Tree ) {
				((TreeColumn)_columns[columnIndex]).setText(newTitle);
			} else if ( _parent instanceof Table )
				((TableColumn)_columns[columnIndex]).setText(newTitle);				
		}
	}
}
