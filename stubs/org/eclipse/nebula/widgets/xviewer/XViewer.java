// Stand-in for Nebula XViewer (not served by a registry): only the members this plug-in calls.
package org.eclipse.nebula.widgets.xviewer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeData;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManager;
import org.eclipse.nebula.widgets.xviewer.customize.CustomizeManagerListener;
import org.eclipse.nebula.widgets.xviewer.customize.SortingData;
import org.eclipse.nebula.widgets.xviewer.customize.XViewerCustomMenu;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnFilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.ColumnsCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.CustomizeDialogUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.FilterCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.SortCustomUISection;
import org.eclipse.nebula.widgets.xviewer.customize.dialog.XViewerCustomizeDialog;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A tree viewer whose columns, sorting and filters come from a customization: the factory gives
 * the columns and the default customization, the customize manager the one shown now. Clicking
 * a column header sorts by that column, clicking it again turns the direction.
 */
public class XViewer extends TreeViewer {

	public XViewer(Composite parent, int style, IXViewerFactory xViewerFactory) {
		super(parent, style);
		_factory = xViewerFactory;
		try {
			_customize_mgr = initializeCustomizeManager(xViewerFactory);
		}
		catch (XViewerException e) {
			throw new IllegalStateException(e);
		}
		_text_filter = getXViewerTextFilter();
		_text_filter.update();
		addFilter(_text_filter);
		setComparator(new XViewerSorter());
		buildColumns();
		getTree().addListener(SWT.MenuDetect, new Listener() {
			public void handleEvent(Event event) {
				_menu_column = findColumn(getTree().toControl(new Point(event.x, event.y)));
			}
		});
		XViewerCustomMenu menu = _factory.getXViewerCustomMenu();
		if (menu != null) {
			_menu_manager = new MenuManager();
			getTree().setMenu(_menu_manager.createContextMenu(getTree()));
			menu.init(this);
		}
	}

	protected CustomizeManager initializeCustomizeManager(IXViewerFactory xViewerFactory) throws XViewerException {
		return new CustomizeManager(this, xViewerFactory);
	}

	/**
	 * The filter this viewer installs once, at construction.
	 */
	public XViewerTextFilter getXViewerTextFilter() {
		return new XViewerTextFilter(this);
	}

	public XViewerCustomizeDialog createCustomizeDialog() {
		return new XViewerCustomizeDialog(this, new CustomizeDialogUISection[] {
				new ColumnsCustomUISection(),
				new SortCustomUISection(),
				new FilterCustomUISection(),
				new ColumnFilterCustomUISection()});
	}

	/**
	 * Whether a table whose rows are all filtered out should say so in red; the stand-in shows
	 * no status line, subclasses answer for the original's.
	 */
	protected boolean showAllItemsFilteredMessageInRed() {
		return true;
	}

	public CustomizeManager getCustomizeMgr() {
		return _customize_mgr;
	}

	public IXViewerFactory getXViewerFactory() {
		return _factory;
	}

	public MenuManager getMenuManager() {
		return _menu_manager;
	}

	public void addCustomizeManagerListener(CustomizeManagerListener listener) {
		_customize_mgr.addCustomizeManagerListener(listener);
	}

	/**
	 * The text the label provider gives the element in this tree column, or null.
	 */
	public String getColumnText(Object element, int column_index) {
		IBaseLabelProvider provider = getLabelProvider();
		if (provider instanceof ITableLabelProvider && column_index >= 0) {
			return ((ITableLabelProvider) provider).getColumnText(element, column_index);
		}
		return null;
	}

	/**
	 * The columns of the tree, in the order of their indexes.
	 */
	public List<XViewerColumn> getShownColumns() {
		List<XViewerColumn> columns = new ArrayList<XViewerColumn>();
		for (TreeColumn column : getTree().getColumns()) {
			columns.add((XViewerColumn) column.getData());
		}
		return columns;
	}

	public XViewerColumn getXViewerColumn(int column_index) {
		if (column_index < 0 || column_index >= getTree().getColumnCount()) {
			return null;
		}
		return (XViewerColumn) getTree().getColumn(column_index).getData();
	}

	/**
	 * The column last right-clicked in, or null.
	 */
	public XViewerColumn getMenuColumn() {
		return _menu_column;
	}

	/**
	 * Rebuilds the columns, the sort order and the filters from the current customization.
	 */
	public void updateFromCustomization() {
		buildColumns();
		_text_filter.update();
		refresh();
	}

	/**
	 * Sorts by the column alone, or turns its direction when it is already the first key.
	 */
	public void sortByColumn(XViewerColumn xCol) {
		SortingData sorting = _customize_mgr.getCurrentCustomization().getSortingData();
		if (!sorting.getSortingIds().isEmpty() && sorting.getSortingIds().get(0).equals(xCol.getId())) {
			xCol.setSortForward(!xCol.isSortForward());
		}
		else {
			sorting.clear();
			sorting.addSortingName(xCol.getId());
		}
		showSortColumn();
		refresh();
	}

	private void buildColumns() {
		getTree().setRedraw(false);
		try {
			for (TreeColumn column : getTree().getColumns()) {
				column.dispose();
			}
			for (final XViewerColumn xCol : _customize_mgr.getCurrentTableColumns()) {
				if (!xCol.isShow()) {
					continue;
				}
				final TreeColumn column = new TreeColumn(getTree(), xCol.getAlign());
				column.setData(xCol);
				column.setText(xCol.getName() == null ? xCol.getId() : xCol.getName());
				column.setToolTipText(xCol.getDescription());
				column.setWidth(xCol.getWidth());
				column.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						sortByColumn(xCol);
					}
				});
				column.addListener(SWT.Resize, new Listener() {
					public void handleEvent(Event event) {
						xCol.setWidth(column.getWidth());
					}
				});
			}
			showSortColumn();
		}
		finally {
			getTree().setRedraw(true);
		}
	}

	private void showSortColumn() {
		getTree().setSortColumn(null);
		List<String> ids = _customize_mgr.getCurrentCustomization().getSortingData().getSortingIds();
		if (ids.isEmpty()) {
			return;
		}
		XViewerColumn first = _customize_mgr.getCurrentTableColumn(ids.get(0));
		int index = first == null ? -1 : getShownColumns().indexOf(first);
		if (index >= 0) {
			getTree().setSortColumn(getTree().getColumn(index));
			getTree().setSortDirection(first.isSortForward() ? SWT.UP : SWT.DOWN);
		}
	}

	private XViewerColumn findColumn(Point point) {
		TreeItem item = getTree().getItem(point);
		if (item == null) {
			return null;
		}
		for (int i = 0; i < getTree().getColumnCount(); i++) {
			if (item.getBounds(i).contains(point)) {
				return getXViewerColumn(i);
			}
		}
		return null;
	}

	/**
	 * Orders rows by the sort keys of the current customization, first key first. A key column
	 * with a data type compares its texts by that type; one without a type but with a comparator
	 * compares the elements; others compare texts.
	 */
	private class XViewerSorter extends ViewerComparator {

		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			CustomizeData data = _customize_mgr.getCurrentCustomization();
			for (String id : data.getSortingData().getSortingIds()) {
				XViewerColumn xCol = data.getColumnData().getXColumn(id);
				if (xCol == null) {
					continue;
				}
				int result;
				Comparator<Object> comparator = xCol.getComparator();
				if (xCol.getSortDataType() == null && comparator != null) {
					result = comparator.compare(e1, e2);
				}
				else {
					int index = getShownColumns().indexOf(xCol);
					if (index < 0) {
						continue;
					}
					result = compareTexts(getColumnText(e1, index), getColumnText(e2, index), xCol.getSortDataType());
				}
				if (!xCol.isSortForward()) {
					result = -result;
				}
				if (result != 0) {
					return result;
				}
			}
			return 0;
		}
	}

	/**
	 * Empty texts sort last; Integer and Float columns compare by number when both texts are
	 * numbers.
	 */
	static int compareTexts(String t1, String t2, XViewerColumn.SortDataType type) {
		boolean empty1 = t1 == null || t1.length() == 0;
		boolean empty2 = t2 == null || t2.length() == 0;
		if (empty1 || empty2) {
			return empty1 == empty2 ? 0 : (empty1 ? 1 : -1);
		}
		if (type == XViewerColumn.SortDataType.Integer || type == XViewerColumn.SortDataType.Float) {
			try {
				return Double.compare(Double.parseDouble(t1.trim()), Double.parseDouble(t2.trim()));
			}
			catch (NumberFormatException e) {
				// not both numbers: compare as text
			}
		}
		int result = t1.compareToIgnoreCase(t2);
		return result != 0 ? result : t1.compareTo(t2);
	}

	private final IXViewerFactory _factory;
	private final CustomizeManager _customize_mgr;
	private final XViewerTextFilter _text_filter;
	private MenuManager _menu_manager;
	private XViewerColumn _menu_column;
}
