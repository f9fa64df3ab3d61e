/*
 * Describes one viewer column through public fields (style, layout data, label provider, sorter,
 * heading, tooltip) and builds a JFace table or tree column from them. createColumn registers the
 * width data with the surrounding column layout and attaches the label provider and heading. If a
 * Sorter is set, it also adds a header click listener that asks Sorter.sort for the next
 * direction, which installs the matching comparator on the viewer. Subclasses can supply labels
 * per viewer through getLabelProvider and adjust new columns in onColumnCreated. Layout data must
 * be set, for example through setWidth, before any column is created.
 */
package com.dalvinia.swt;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.NotComparator;
import com.dalvinia.util.Utils;

import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ColumnConfig {
    
    /**
     * Needs _label_provider set beforehand. When it is not an ILabelProvider, including when it is
     * null, the call logs a stack trace and falls back to ViewerComparator instances built on the
     * collator, which compare the text from the viewer's own label provider.
     */
    @Deprecated
    public void setSortByLabel() {
        final Collator col = Collator.getInstance();
        final ViewerComparator ascending;
        final ViewerComparator descending;
        if( !(_label_provider instanceof ILabelProvider) ) {
            Debug.log.out("ColumnConfig.setSortByLabel - label provider (" + Utils.lookupClass(_label_provider) + ") not yet set, or not supported when initializing sort", new IllegalStateException());
            ascending = new ViewerComparator(col);
            descending = new ViewerComparator(NotComparator.not(col));
        }else {
            final Comparator<?> labelcomp = new CellLabelComparator((ILabelProvider)_label_provider, col);
            ascending = new ElementViewerComparator(labelcomp);
            descending = new ElementViewerComparator(NotComparator.not(labelcomp));
        }
        _sorter = new Sorter(ascending, descending);
    }

    /**
     * The given comparator is passed in the descending position, and the comparator from
     * NotComparator.not fills the ascending one, following the parameter order of the two-argument
     * overload.
     */
    public void setElementSorter(Comparator<?> comp) {
        setElementSorter(comp, NotComparator.not(comp));
    }

    public void setElementSorter(Comparator<?> descending, Comparator<?> ascending) {
        _sorter = new Sorter(descending, ascending);
    }
    
    /**
     * Replaces any earlier layout data with a fixed pixel width that is resizable and adds trim.
     */
    public void setWidth(int width) {
        _layout_data = new ColumnPixelData(width, true, true);
    }

    public final TableViewerColumn createColumn(TableViewer viewer) {
        return createColumn(viewer, SWT.DEFAULT);
    }

    /**
     * Throws IllegalArgumentException when no layout data is set. The column widget is created
     * before the label provider, heading and layout data are attached. viewer.refresh() runs last
     * so the existing rows are redrawn with the new column.
     */
    public TableViewerColumn createColumn(TableViewer viewer, int index) {
        if(_layout_data == null) {
            throw new IllegalArgumentException("size must be >= 0");
        }
        TableViewerColumn column = new TableViewerColumn(viewer, _style, index);
        CellLabelProvider labler = getLabelProvider(viewer);
        if( labler != null ) {
            column.setLabelProvider(labler);
        }
        TableColumn tc = column.getColumn();
        Table table = viewer.getTable();

        // A non-null heading is shown in upper case and turns the table header on; with no
        // heading, header visibility is left as it was.
        if(_heading != null) {
            tc.setText(_heading.toUpperCase());
            table.setHeaderVisible(true);
        }
        if(_tool_tip != null) {
        	tc.setToolTipText(_tool_tip);
        }
        // Layout data goes to a TableColumnLayout on the table's parent when there is one;
        // otherwise it goes to the table's own TableLayout, which is created on first use. If the
        // table already has some other layout, the width data is not registered anywhere.
        Layout layout = table.getParent().getLayout();
        if(layout instanceof TableColumnLayout) {
            ((TableColumnLayout)layout).setColumnData(tc, _layout_data);
        }else {
            layout = table.getLayout();
            if( layout==null ) {
                layout = new TableLayout();
                table.setLayout(layout);
            }
            if( layout instanceof TableLayout ) {
                ((TableLayout)layout).addColumnData(_layout_data);
            }
        }
        // The listener is added only if a sorter exists now, but it reads _sorter again at each
        // click, so a later replacement of the field is what gets used.
        if( _sorter != null ) {
            tc.addSelectionListener(new SelectionAdapter()
            {
                @Override
				public void widgetSelected(SelectionEvent e) {
                    final TableColumn tc = (TableColumn)e.widget;
                    final Table table = tc.getParent();
                    int direction = SWT.NONE;
                    // Clicking the current sort column passes its current direction on. Clicking
                    // another column makes it the sort column and passes SWT.NONE, which lets
                    // Sorter.sort infer the order from the viewer's installed comparator.
                    if( table.getSortColumn() == tc ) {
                        direction = table.getSortDirection();
                    }else {
                        table.setSortColumn(tc);
                    }
                    direction = _sorter.sort(viewer, direction);
                    table.setSortDirection(direction);
                }
            });
        }
        this.onColumnCreated(viewer, column, tc);
        viewer.refresh();
        return column;
    }

    public final TreeViewerColumn createColumn(TreeViewer viewer) {
        return createColumn(viewer, SWT.DEFAULT);
    }

    /**
     * Tree counterpart of the table version. It differs only in layout handling: without a
     * TreeColumnLayout on the parent there is no fallback layout, and the width is applied
     * straight to the column.
     */
    public TreeViewerColumn createColumn(TreeViewer viewer, int index) {
        if(_layout_data == null) {
            throw new IllegalArgumentException("size must be >= 0");
        }
        TreeViewerColumn column = new TreeViewerColumn(viewer, _style, index);
        CellLabelProvider labler = getLabelProvider(viewer);
        if( labler != null ) {
            column.setLabelProvider(labler);
        }
        TreeColumn tc = column.getColumn();
        Tree tree = viewer.getTree();

        if(_heading != null) {
            tc.setText(_heading.toUpperCase());
            tree.setHeaderVisible(true);
        }
        if(_tool_tip != null) {
            tc.setToolTipText(_tool_tip);
         }
         Layout layout = tree.getParent().getLayout();
         if(layout instanceof TreeColumnLayout) {
             ((TreeColumnLayout)layout).setColumnData(tc, _layout_data);
         }else {
             // Pixel data sets the exact width and weight data sets only its minimum width. Other
             // layout data types leave the width untouched but still set resizability.
             if(_layout_data instanceof ColumnPixelData) {
                 tc.setWidth(((ColumnPixelData) _layout_data).width);
             }else if( _layout_data instanceof ColumnWeightData ) {
                 tc.setWidth(((ColumnWeightData)_layout_data).minimumWidth);
             }
             tc.setResizable(_layout_data.resizable);
         }
         if( _sorter != null) {
             tc.addSelectionListener(new SelectionAdapter()
             {
                 @Override
				public void widgetSelected(SelectionEvent e) {
                     final TreeColumn tc = (TreeColumn)e.widget;
                     final Tree tree = tc.getParent();
                     int direction = SWT.NONE;
                     if( tree.getSortColumn() == tc ) {
                         direction = tree.getSortDirection();
                     }else {
                         tree.setSortColumn(tc);
                     }
                     direction = _sorter.sort(viewer, direction);
                     tree.setSortDirection(direction);
                 }
             });
         }
         this.onColumnCreated(viewer, column, tc);
         viewer.refresh();
         return column;
    }

    /**
     * Updates the width of this column if applicable to what is recommended.
     * @return the new recommended width
     */
    public int updateRecommendedWidth(int newwidth, boolean addtrim) {
        // Widths only grow. With a pixel width of 80, a request of 120 sets the width to 120 and
        // takes the new addtrim flag, while a request of 50 keeps 80 and ignores addtrim. Weight
        // data raises its minimum width the same way. Any other or absent layout data returns -1
        // and nothing changes. The layout data object is modified in place.
        if( _layout_data instanceof ColumnPixelData ) {
            final ColumnPixelData cpd = (ColumnPixelData)_layout_data;
            if( newwidth > cpd.width ) {
                cpd.width = newwidth;
                cpd.addTrim = addtrim;
            }
            return cpd.width;
        }else if( _layout_data instanceof ColumnWeightData ) {
            final ColumnWeightData cwd = (ColumnWeightData)_layout_data;
            cwd.minimumWidth = Math.max(cwd.minimumWidth, newwidth);
            return cwd.minimumWidth;

        }else {
            //unsupported
            return -1;
        }
    }

    /**
     * Hook for subclasses; it runs after the column is fully configured and before the viewer is
     * refreshed.
     */
    protected void onColumnCreated(ColumnViewer viewer, ViewerColumn column, Item column_widget) {
        //by default do nothing
    }

    /**
     * Subclasses may override this to supply a viewer-specific provider; a null result leaves the
     * column without a label provider of its own.
     */
    protected CellLabelProvider getLabelProvider(ColumnViewer viewer) {
        return _label_provider;
    }

    /**
     * Set the label provider here for reuse
     */
    public void setReusableLabelProvider(CellLabelProvider provider) {
        _label_provider = provider;
    }
    
    /* Semantic Properties */
    public int _style = SWT.NONE;
    /**
     * Must be set before createColumn, which throws without it; updateRecommendedWidth edits this
     * same object.
     */
    public ColumnLayoutData _layout_data;
    /**
     * Also read by setSortByLabel, which needs it assigned before that call.
     */
    @Deprecated public CellLabelProvider _label_provider = null;
    public Sorter _sorter;
    public String _heading = null;
    public String _tool_tip = null;

    /**
     * Holds a descending and an ascending ViewerComparator and cycles a column through ascending,
     * descending and unsorted by swapping them into the viewer.
     */
    public static class Sorter {
        
        public Sorter(ViewerComparator descending, ViewerComparator ascending) {
            _descending = descending;
            _ascending = ascending;
        }

        /**
         * A single comparator is used as the descending order, and the comparator from
         * NotComparator.not is used as the ascending one.
         */
        public Sorter(Comparator<?> comp) {
            this(comp, NotComparator.not(comp));
        }

        public Sorter(Comparator<?> descending, Comparator<?> ascending) {
            this( new ElementViewerComparator(descending),
                  new ElementViewerComparator(ascending)
            );
        }

        /**
         * Called for each sort request, this call should indicate the new direction using one of {@link SWT#UP}
         * or {@link SWT#DOWN} or {@link SWT#NONE} for no column sort. The same return value should be applied
         * to native column widget.
         * @param viewer
         * @param previousorder one of {@link SWT#UP}, {@link SWT#DOWN} or {@link SWT#NONE}
         * @return next_direction
         */
        protected int sort(ColumnViewer viewer, int previousorder) {
            //if not already set, check currently set sort
            if( previousorder == SWT.NONE ) {
                // With no known direction, the viewer's installed comparator shows which of this
                // sorter's orders is active; a comparator that matches neither leaves the order at
                // NONE.
                ViewerComparator oldcomp = viewer.getComparator();
                if( Utils.equal(oldcomp, _ascending) ) {
                    previousorder = SWT.UP;
                }else if( Utils.equal(oldcomp, _descending) ) {
                    previousorder = SWT.DOWN;
                }
            }
            int newdirection;
            ViewerComparator comp;
            // Trace of clicks on a fresh column: NONE gives UP with _ascending, UP gives DOWN with
            // _descending, DOWN gives NONE with no comparator, and the next click starts again at
            // UP. When either comparator is null, the DOWN step falls through to UP instead of
            // clearing.
            switch( previousorder ) {
                case SWT.UP:
                    //sort down
                    newdirection = SWT.DOWN;
                    comp = _descending;
                    break;
                case SWT.DOWN:
                    //disable sorter, only when both directions are available
                    newdirection = SWT.NONE;
                    comp = null;
                    if( _ascending != null && _descending != null ) {
                        break;
                    }
                    //otherwise fall through and sort up
                default:
                    //no previous sort found for column: sort up
                    newdirection = SWT.UP;
                    comp = _ascending;
                    break;
            }
            // Installing a null comparator returns the viewer to unsorted element order. The
            // returned direction is what the click listeners apply to the widget.
            viewer.setComparator(comp);
            return newdirection;
        }

        private final ViewerComparator _descending;
        private final ViewerComparator _ascending;
    }
    
    
    /**
     * Adapts a plain Comparator to JFace so that the elements themselves are compared rather than
     * their labels.
     */
    static class ElementViewerComparator extends ViewerComparator
    {
        public ElementViewerComparator(Comparator<?> comp) {
            comparator = comp;
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            // Because of the unchecked cast, a comparator for the wrong element type fails with
            // ClassCastException only when elements are actually compared.
            @SuppressWarnings("unchecked")
            final Comparator<Object> comp = (Comparator<Object>)comparator; 
            return comp.compare(e1,e2);
        }

        @Override
        public void sort(Viewer viewer, Object[] elements) {
            // Sorts directly with the wrapped comparator. Arrays.sort on an object array is
            // stable, so equal elements keep their input order.
            Arrays.sort(elements, comparator);
        }
        private final Comparator comparator;
    }

    /**
     * Compares elements by the text from an ILabelProvider, using the given string comparator.
     * Both constructor arguments are required, and a null label counts as the empty string.
     */
    @Deprecated
    private static class CellLabelComparator implements Comparator<Object> 
    {
        /**
         * @param labelprovider used on all elements
         * @param comp
         */
        CellLabelComparator(ILabelProvider labelprovider, Comparator<? super String> comp) {
            if( labelprovider == null ) throw new NullPointerException("label provider");
            _label_provider = labelprovider;
            if( comp == null ) throw new NullPointerException("comparator");
            _comparator = comp;
        }
        
        @Override
        public int compare(Object o1, Object o2) {
            return _comparator.compare(getLabel(o1), getLabel(o2));
        }
        
        private String getLabel(Object obj) {
            String label = this._label_provider.getText(obj);
            if( label == null ) label = "";
            return label;
        }
        
        private final ILabelProvider _label_provider;
        private final Comparator<? super String> _comparator;
    }
}
