/*
 * Ties a JFace table viewer to a TableManagerListener that supplies everything about the rows. The
 * setup calls (base style, checkbox, settings key) must come before createTable, which builds the
 * table, creates its columns through a ColumnManager and its cell editing through a TableListener,
 * and feeds the viewer the manager's own element list. Later row changes go through setInput,
 * addItem, removeItems and replaceItem, which keep that list and the viewer in step. Table events,
 * header clicks and editing callbacks are passed on to the listener, and a column without its own
 * header listener gets a SortListener that installs a ColumnComparator.
 */
package com.dalvinia.swt.table;

import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ColumnManager;
import com.dalvinia.swt.ColumnUser;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.TableListener;
import com.dalvinia.swt.TableUser;
import com.dalvinia.swt.TextData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Builds and runs a table whose rows, texts, images, colours, tooltips and edits come from a
 * {@link TableManagerListener}: the table is shown through a JFace viewer (a checkbox viewer when
 * asked for), its column widths are kept by a {@link ColumnManager} (saved under the settings key,
 * when one is set), its cells are edited in place through a {@link TableListener}, and a click on
 * the header of a sortable column sorts the rows by that column's text (a second click reverses
 * the order).
 */
public class TableManager implements ColumnUser, TableUser, Listener {
    public TableManager(TableManagerListener listener) {
        _listener = listener;
    }

    /**
     * Removes style bits (e.g. SWT.VIRTUAL) from the styles every table gets; call before
     * {@link #createTable}.
     */
    public void excludeBaseStyle(int style) {
        // Clears bits of the base style; tables made before the call keep their style.
        _base_style &= ~style;
    }

    /**
     * With true, the table gets a check box in each row and {@link #getViewer()} is a
     * CheckboxTableViewer; call before {@link #createTable}.
     */
    public void setCheckboxStyle(boolean checkbox) {
        _checkbox = checkbox;
    }

    /**
     * Sets the key the column widths are saved and restored under; without one, the widths are
     * not kept. Call before {@link #createTable}.
     */
    public void setSettingsKey(String key) {
        _settings_key = key;
    }

    /**
     * Creates the table, its columns and its viewer.
     *
     * @param style styles added to the base styles.
     * @param all_editable true makes every column editable; otherwise a column is editable when its
     *        column data says so.
     */
    public Table createTable(Composite parent, ColumnData[] columns, int style, boolean all_editable) {
        int table_style = style | _base_style;
        if (_checkbox)
            table_style |= SWT.CHECK;
        Table table = new Table(parent, table_style);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        _viewer = _checkbox ? new CheckboxTableViewer(table) : new TableViewer(table);
        _viewer.setContentProvider(ArrayContentProvider.getInstance());
        _viewer.setLabelProvider(new ManagedLabelProvider());
        // With hash lookup the viewer finds an element's item by hashing, so elements need
        // consistent equals and hashCode.
        _viewer.setUseHashlookup(true);

        // With a settings key, the ColumnManager works from the settings group; without one, it
        // gets fixed start sizes from the column data, with -1 where none is given.
        if (_settings_key != null) {
            _column_manager = new ColumnManager(this, columns.length, SETTINGS_GROUP);
        } else {
            int[] sizes = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // a column without an initial size starts at its minimum width
                sizes[i] = columns[i].getInitialSize() > 0 ? columns[i].getInitialSize() : -1;
            }
            _column_manager = new ColumnManager(this, columns.length, sizes, false);
        }
        _column_manager.createColumns(table, columns, table);
        // Hidden columns are hidden one by one after all the columns exist.
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].isHidden())
                _column_manager.hideColumns(new int[] { i });
        }

        List<TextData> edit_columns = new ArrayList<TextData>();
        List<Integer> pulldown_columns = new ArrayList<Integer>();
        List<Integer> notify_columns = new ArrayList<Integer>();
        // A combo column is a pull-down even if editable; other columns are text-edited when
        // editable, numeric ones marked as such, and the rest only notify. Example: [combo,
        // editable numeric, plain] gives pull-down [0], edit [TextData(1, true)] and notify [2].
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].useCombo())
                pulldown_columns.add(i);
            else if (all_editable || columns[i].getEditable())
                edit_columns.add(new TextData(i, columns[i].isNumeric()));
            else
                notify_columns.add(i);
        }
        // the cell editors fill their cell
        TableEditor editor = new TableEditor(table);
        editor.grabHorizontal = true;
        editor.grabVertical = true;
        _table_listener = new TableListener(this, table, editor,
            edit_columns.toArray(new TextData[edit_columns.size()]), toArray(notify_columns), toArray(pulldown_columns));

        // Row selections, and default selections such as a double-click or Enter, reach
        // handleEvent, which passes them to the listener.
        table.addListener(SWT.Selection, this);
        table.addListener(SWT.DefaultSelection, this);
        // The table listener and the column manager are released together with the table.
        table.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                _table_listener.dispose();
                _column_manager.dispose();
            }
        });

        // The input is the live _elements list, so every later change to it must be matched by a
        // viewer call or a refresh before it shows.
        _viewer.setInput(_elements);
        return table;
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = list.get(i);
        return array;
    }

    public TableViewer getViewer() {
        return _viewer;
    }

    public ColumnManager getColumnManager() {
        return _column_manager;
    }

    /**
     * Replaces the rows of the table with the given elements.
     */
    public void setInput(Object[] elements) {
        // The listener initialises each element before it joins the list. Before createTable there
        // is no viewer; the elements are kept and shown once createTable sets the input.
        _elements.clear();
        for (Object element : elements) {
            _listener.initializeItem(element);
            _elements.add(element);
        }
        if (_viewer != null)
            _viewer.refresh();
    }

    public void addItem(Object element) {
        addItem(element, false);
    }

    /**
     * Adds a row; with edit, the row's first editable cell is opened for editing.
     */
    public void addItem(Object element, boolean edit) {
        // A null element is ignored. The viewer is used without a check, so this needs createTable
        // first.
        if (element == null)
            return;
        _listener.initializeItem(element);
        _elements.add(element);
        _viewer.add(element);
        if (edit) {
            // The row is revealed before the editor opens on it.
            _viewer.reveal(element);
            _table_listener.editItem(element);
        }
    }

    public void removeItem(Object element) {
        removeItems(new Object[] { element });
    }

    public void removeItems(Object[] elements) {
        // removeAll drops every element equal to one given, duplicates included.
        _elements.removeAll(Arrays.asList(elements));
        _viewer.remove(elements);
    }

    /**
     * Puts a new element in the place of an old one.
     */
    public void replaceItem(Object old_element, Object new_element) {
        // Example: rows [a, b, c], replacing b with d: the index is 1, the list becomes [a, d, c]
        // and the viewer swaps b's row for d at position 1. An old element that isn't found makes
        // the new one the last row.
        int index = _elements.indexOf(old_element);
        _listener.initializeItem(new_element);
        if (index < 0) {
            _elements.add(new_element);
            _viewer.add(new_element);
            return;
        }
        _elements.set(index, new_element);
        _viewer.remove(old_element);
        _viewer.insert(new_element, index);
    }

    /**
     * Shows the element's row again after the element has changed.
     */
    public void updateItem(Object element) {
        // A null property list updates all of the row's labels.
        _viewer.update(element, null);
    }

    public void scrollToBottom() {
        Table table = _viewer.getTable();
        int count = table.getItemCount();
        // Does nothing on an empty table.
        if (count > 0)
            table.showItem(table.getItem(count - 1));
    }

    /**
     * Called when the selected column is removed: the rows are no longer sorted by it.
     */
    public void columnDeselected() {
        // Resets the sort state so that the next header click on any column starts ascending.
        _sort_column = -1;
        if (_viewer != null) {
            _viewer.getTable().setSortColumn(null);
            _viewer.setComparator(null);
        }
    }

    // ColumnUser

    /**
     * The listener's column listener, or one that sorts the rows by the column.
     */
    @Override
    public Listener getColumnListener(int column) {
        // The listener's own header listener takes precedence over sorting.
        Listener listener = _listener.getColumnListener(column);
        if (listener != null)
            return listener;
        return new SortListener(column);
    }

    @Override
    public String getSettingsKey() {
        return _settings_key;
    }

    /**
     * Column widths are saved only under a settings key, and while the listener allows it.
     */
    @Override
    public boolean validToSave() {
        return _settings_key != null && _listener.validToSave();
    }

    @Override
    public String findTooltip(Object item, int column) {
        // The item may be a table item or already an element; toElement yields the element either
        // way.
        return _listener.getTooltip(toElement(item), column);
    }

    // Listener: selections of the table and clicks on column headers

    @Override
    public void handleEvent(Event event) {
        if (event.widget instanceof TableColumn) {
            // An event from a header column is turned into its column index by the ColumnManager,
            // marked as the selected column and reported, without reaching the listener's
            // handleEvent.
            int column = _column_manager.getColumn(event.widget);
            _column_manager.setColumnSelected(column);
            _listener.columnSelected(column);
            return;
        }
        _listener.handleEvent(event);
    }

    // TableUser: the in-place editing of the TableListener

    @Override
    public void columnSelected(TableListener listener, int column, TableItem item) {
        _listener.columnSelected(column);
    }

    @Override
    public void columnSelected(TableListener listener, int column, TreeItem item) {
        _listener.columnSelected(column);
    }

    @Override
    public void columnModified(TableListener listener, String text, int row, int column) {
        Table table = _viewer.getTable();
        // A row outside the table is ignored; the element is the data the viewer keeps on the
        // row's item.
        if (row < 0 || row >= table.getItemCount())
            return;
        Object element = table.getItem(row).getData();
        _listener.textModified(element, row, column, text);
    }

    @Override
    public void columnModified(TableListener listener, String text, Object item, int column) {
        Object element = toElement(item);
        // This path has no row index, so -1 is passed.
        _listener.textModified(element, -1, column, text);
    }

    @Override
    public Object getEmptyRowItem() {
        return _listener.getEmptyRowItem();
    }

    @Override
    public void keyPressed(KeyEvent e, int column, int row, String text) {
        // The TableUser call gives column then row; the listener takes row then column.
        _listener.keyPressed(e, row, column, text);
    }

    @Override
    public void keyReleased(KeyEvent e, int column, int row, String text) {
        _listener.keyReleased(e, row, column, text);
    }

    @Override
    public boolean isEditable(Object item, int column) {
        return _listener.isEditable(toElement(item), column);
    }

    @Override
    public void editStarted() {
        _listener.editStarted();
    }

    @Override
    public void editCompleted() {
        _listener.editCompleted();
    }

    @Override
    public ComboData getComboItems(int row, int column) {
        return _listener.getComboItems(row, column);
    }

    private static Object toElement(Object item) {
        // A widget item stands for the element stored as its data; anything else is taken as the
        // element itself.
        return item instanceof Item ? ((Item)item).getData() : item;
    }

    /**
     * Sorts the rows by a column; a second click on the same column reverses the order.
     */
    private class SortListener implements Listener {
        SortListener(int column) {
            _column = column;
        }

        @Override
        public void handleEvent(Event event) {
            // A new column starts ascending and the same column flips. Example: three clicks on
            // column 2 with no sort before give ascending, descending, ascending.
            boolean ascending = _sort_column != _column || !_ascending;
            _sort_column = _column;
            _ascending = ascending;
            Table table = _viewer.getTable();
            // The event must come from a TableColumn, which becomes the sort column and shows the
            // direction arrow.
            table.setSortColumn((TableColumn)event.widget);
            table.setSortDirection(ascending ? SWT.UP : SWT.DOWN);
            // Setting a new comparator makes the viewer re-sort its rows.
            _viewer.setComparator(new ColumnComparator(_listener, _column, ascending));
        }

        private final int _column;
    }

    /**
     * Orders rows by the text the listener gives for a column: numbers by value and before other
     * texts, other texts alphabetically; rows without text come first.
     */
    static class ColumnComparator extends ViewerComparator {
        ColumnComparator(TableManagerListener listener, int column, boolean ascending) {
            _column_listener = listener;
            _column = column;
            // The direction multiplies the whole comparison, so descending also moves rows without
            // text to the end.
            _direction = ascending ? 1 : -1;
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            return _direction * compareTexts(_column_listener.getText(e1, _column), _column_listener.getText(e2, _column));
        }

        private static int compareTexts(String t1, String t2) {
            // Null texts come first: null against null gives 0, and null against any text gives
            // -1.
            if (t1 == null || t2 == null)
                return t1 == null ? (t2 == null ? 0 : -1) : 1;
            Double n1 = toNumber(t1);
            Double n2 = toNumber(t2);
            // If either text is a number, numbers come before non-numbers, and two numbers compare
            // by value, so "9" sorts before "10", unlike in text order.
            if (n1 != null || n2 != null)
                return n1 == null ? 1 : (n2 == null ? -1 : n1.compareTo(n2));
            return COLLATOR.compare(t1, t2);
        }

        private static Double toNumber(String text) {
            try {
                // Surrounding spaces are trimmed before parsing.
                return Double.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * The collator of the default locale, shared by all comparators.
         */
        private static final Collator COLLATOR = Collator.getInstance();
        private final TableManagerListener _column_listener;
        private final int _column;
        private final int _direction;
    }

    /**
     * Texts, images and colours of the cells, from the listener.
     */
    private class ManagedLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {
        @Override
        public Image getColumnImage(Object element, int column) {
            return _listener.getImage(element, column);
        }

        @Override
        public String getColumnText(Object element, int column) {
            String text = _listener.getText(element, column);
            // A null text shows as an empty cell.
            return text == null ? "" : text;
        }

        @Override
        public Color getForeground(Object element, int column) {
            RGB rgb = _listener.getForeground(element, column);
            // A null RGB leaves the default colour.
            return rgb == null ? null : new Color(rgb);
        }

        @Override
        public Color getBackground(Object element, int column) {
            RGB rgb = _listener.getBackground(element, column);
            return rgb == null ? null : new Color(rgb);
        }
    }

    private static final String SETTINGS_GROUP = "TableManager";

    private final TableManagerListener _listener;
    private final List<Object> _elements = new ArrayList<Object>();
    /**
     * Every table gets these styles unless excludeBaseStyle clears them.
     */
    private int _base_style = SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL;
    private boolean _checkbox;
    private String _settings_key;
    private TableViewer _viewer;
    private ColumnManager _column_manager;
    private TableListener _table_listener;
    /**
     * -1 means the rows aren't sorted; _ascending only counts while a sort column is set.
     */
    private int _sort_column = -1;
    private boolean _ascending;
}
