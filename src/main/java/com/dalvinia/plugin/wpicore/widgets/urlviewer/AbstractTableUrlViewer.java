/*
 * Wraps a JFace TableViewer as a url viewer whose columns can be shown and hidden at run time. Two
 * parallel lists track the columns: each configuration keeps a slot holding its live column, or
 * null while hidden. Showing a column rebuilds it from its configuration at a position that counts
 * only visible columns before it. A menu-detect listener shows the heading menu only for clicks in
 * the header band. When dynamic columns are used, the viewer also defers the wrapper composite's
 * layout while busy.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.swt.FontHelper;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Base version for the various table testcase viewers
 */
abstract class AbstractTableUrlViewer extends SimpleUrlViewer
{
	/**
	 * With dynamic column support the table gets its own composite with a TableColumnLayout, and
	 * that composite becomes getControl(); otherwise the table itself is the control.
	 */
	public AbstractTableUrlViewer(Composite parent, int style, boolean dynamic_column_support)
	{
		if(dynamic_column_support) {
			parent = new Composite(parent, SWT.NONE);
			parent.setLayout(new TableColumnLayout());
			_viewer = new CustomTableViewer(parent, style);
			_control = parent;
		}
		else {
			_viewer = new TableViewer(parent, style);
			_control = _viewer.getTable();
		}
		// JFace requires hash lookup to be enabled before input is set; it speeds up the
		// element-to-item lookup used by testFindItem in canSelect.
		_viewer.setUseHashlookup(true);
		FontHelper.applyTableFont(_viewer.getTable());
	}
	@Override
	public TableViewer getViewer()
	{
		return _viewer;
	}
	@Override
	public Control getControl()
	{
		return _control;
	}
	@Override
	public void addColumn(ColumnConfig config, boolean initial_visiblity)
	{
		// Configuration and slot are appended together, so index i in both lists is the same
		// column; a column added hidden holds null.
		_column_configurations.add(config);
		TableViewerColumn column = null;
		if(initial_visiblity)
			column = config.createColumn(_viewer);
		_columns.add(column);
		if(column != null)
			initializeColumn(column);
	}
	@Override
	public void clearSort()
	{
		_viewer.setSorter(null); //clear any current sorter first
		_viewer.getTable().setSortColumn(null);
	}
	private void initializeColumn(TableViewerColumn column)
	{
		if(_columns_moveable != null)
			column.getColumn().setMoveable(_columns_moveable);
	}
	@Override
	public void setColumnsMoveable(boolean moveable)
	{
		_columns_moveable = moveable;
		for(TableColumn tc : _viewer.getTable().getColumns())
			tc.setMoveable(moveable);
	}
	@Override
	public void setCellLinesVisible(boolean linesvisible)
	{
		_viewer.getTable().setLinesVisible(linesvisible);
	}
	@Override
	public void setColumnVisible(ColumnConfig config, boolean visible)
	{
		final int index = _column_configurations.indexOf(config);
		if(index < 0)
			throw new NoSuchElementException(config._heading);
		TableViewerColumn column =_columns.get(index);
		boolean nowvisible = column != null;
		if(nowvisible == visible) //no change
			return;
		if(visible) {
			// Example: with configurations A, B, C, D, where B and C are hidden, showing C (index
			// 2) sees A visible and B null, so visible_index drops to 1 and C is created right
			// after A.
			int visible_index = index; //index in the actual table, skipping hidden columns before it
			for(int i=0; i < index; i++) {
				if(_columns.get(i) == null)
					visible_index--;
			}
			column = config.createColumn(_viewer, visible_index);
			_columns.set(index, column);
			initializeColumn(column);
		}
		else {
			// Disposing drops the SWT column and its width; showing it again rebuilds it from the
			// configuration, and initializeColumn reapplies the moveable flag.
			column.getColumn().dispose();
			_columns.set(index, null);
		}
		// Lays out the control so a TableColumnLayout, when used, recomputes column widths after
		// the change.
		_control.layout();
	}
	@Override
	public void setColumnHeadingContextMenu(final Menu menu)
	{
		// A second call throws once a menu is installed; a null menu returns early without setting
		// the flag, so a later real menu is still accepted.
		if(_heading_menu_set)
			throw new IllegalStateException("heading menu already set");
		if(menu == null)
			return;
		_heading_menu_set = true;
		_viewer.getTable().addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent e) {
				Table table = (Table)e.widget;
				Rectangle area = table.getClientArea();
				Point cursorpos = table.toControl(e.x, e.y);
				// The cursor, converted to table coordinates, is compared against the header band
				// from the client-area top down by getHeaderHeight(); other positions return and
				// leave the event to the item menu.
				if(!Utils.checkBoundries(area.y, cursorpos.y, area.y + table.getHeaderHeight()))
					return;
				// Clearing doit stops the table's own menu from opening, so only the heading menu
				// appears.
				e.doit = false;
				menu.setLocation(e.x, e.y);
				menu.setVisible(true);
			}
		});
	}
	@Override
	public void setInput(Collection<HTTPTestCase> testcases)
	{
		super.setInput(testcases);
	}
	@Override
	public boolean canSelect(Object element)
	{
		if(_viewer.testFindItem(element)  != null)
			return true;
		return false;
	}
	@Override
	public void packColumns()
	{
		Table table = _viewer.getTable();
		try {
			// Redraw is off while each column is packed to avoid repainting per column; the
			// finally block turns it back on even if a pack throws.
			table.setRedraw(false);
			for(TableColumn column : table.getColumns()) {
				column.pack();
			}
		}
		finally {
			table.setRedraw(true);
		}
	}
	private static final class CustomTableViewer extends TableViewer
	{
		public CustomTableViewer(Composite parent, int style)
		{
			super(parent, style);
		}
		@Override
		protected void setBusy(boolean busy)
		{
			// The XOR is true only when the busy state actually flips. SWT counts
			// setLayoutDeferred(true) calls and each must be matched by a false, so repeated calls
			// with the same state must not change deferral.
			boolean busy_changing = isBusy() ^ busy;
			super.setBusy(busy);
			if(busy_changing) { //disable/enable the column layout also
				getTable().getParent().setLayoutDeferred(busy);
			}
		}
	}
	private final List<ColumnConfig> _column_configurations = new ArrayList<>();
	private final List<TableViewerColumn> _columns = new ArrayList<>(); //one entry per configuration, null while hidden
	/**
	 * The boxed value stays null until setColumnsMoveable is called, so new columns keep the SWT
	 * default until then.
	 */
	private Boolean _columns_moveable;
	private boolean _heading_menu_set = false;
	protected final TableViewer _viewer;
	private final Composite _control;
}
