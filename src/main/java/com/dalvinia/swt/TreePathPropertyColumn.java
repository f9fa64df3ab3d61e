/*
 * A PropertyColumn whose values are looked up from an element together with its parent TreePath,
 * so the same element can show different values under different parents. The label provider, the
 * sorter and the editing support each take the path from the cell or sort call and go through the
 * abstract getProperty(TreePath, Object). They treat MultipleValuePropertyException as a missing
 * value. Sorting orders by category first, puts null properties after non-null ones and hands the
 * rest to the supplied comparator.
 */
package com.dalvinia.swt;

import com.dalvinia.jface.viewers.ICellEditorCommandRedirectionHandler;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;

import java.util.Comparator;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreePathViewerSorter;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Item;

public abstract class TreePathPropertyColumn<P> extends PropertyColumn<P> {


    public TreePathPropertyColumn( String heading, Class<P> propertytype, String propertyid) {
        super(heading, propertytype, propertyid);
    }


    /**
     * Subclasses return the value of element under parentPath, null when absent, or throw when
     * there are several values; the label provider, comparator and editing support all call it.
     */
    protected abstract P getProperty( TreePath parentPath, Object element) throws MultipleValuePropertyException;


    @Override
    protected CellLabelProvider getLabelProvider( ColumnViewer viewer) {
        return new TreePathPropertyCellLabelProvider();
    }


    @Override
    protected ViewerComparator createPropertyComparator( Comparator<? super P> comp) {
        return new ElementTreePathPropertyViewerComparator(comp);
    }


    public class TreePathPropertyCellLabelProvider extends BasePropertyCellLabelProvider {

        protected TreePathPropertyCellLabelProvider() {
        }


        protected TreePathPropertyCellLabelProvider( TreeViewerExpansionUpdateHandler.ElementExpansionListener listener) {
            super(listener);
        }


        @Override
        public void update( ViewerCell cell) {
            // The path is kept only while this update runs, so getCurrentElementPath can return
            // it; finally clears it even when getProperty throws.
            _current_path = cell.getViewerRow().getTreePath();
            try {
                Object element = _current_path.getLastSegment();
                P property = getProperty(_current_path.getParentPath(), element);
                // A null property and a multiple-value property both get the missing-value
                // rendering, the latter with the exception passed along, and the column width is
                // updated either way.
                if (property == null) {
                    applyMissingPropertyCellUpdate(cell, null);
                } else {
                    applyCellUpdate(cell, property);
                }
                updateColumnWidth(cell);
            } catch (MultipleValuePropertyException mvpe) {
                applyMissingPropertyCellUpdate(cell, mvpe);
                updateColumnWidth(cell);
            } finally {
                _current_path = null;
            }
        }


        protected TreePath getCurrentElementPath() {
            return _current_path;
        }


        private TreePath _current_path;
    }


    private class ElementTreePathPropertyViewerComparator extends TreePathViewerSorter {

        ElementTreePathPropertyViewerComparator( Comparator<? super P> comp) {
            _comparator = comp;
        }


        @Override
        public int compare( Viewer viewer, Object e1, Object e2) {
            // Category order decides first; only elements in the same category are compared by
            // property.
            int catdiff = category(e1) - category(e2);
            if (catdiff != 0) {
                return catdiff;
            }
            P p1 = getSortProperty(e1);
            P p2 = getSortProperty(e2);
            return compare(p1, p2);
        }


        private P getSortProperty( Object o) {
            P result;
            try {
                // This path-free comparison uses the inherited single-argument getProperty, and a
                // multiple value sorts like a missing one.
                result = getProperty(o);
            } catch (MultipleValuePropertyException mvpe) {
                result = null;
            }
            return result;
        }


        @Override
        public int compare( Viewer viewer, TreePath parentPath, Object e1, Object e2) {
            int catdiff = category(e1) - category(e2);
            if (catdiff != 0) {
                return catdiff;
            }
            P p1 = getSortProperty(parentPath, e1);
            P p2 = getSortProperty(parentPath, e2);
            return compare(p1, p2);
        }


        private P getSortProperty( TreePath parentpath, Object o) {
            P result;
            try {
                result = getProperty(parentpath, o);
            } catch (MultipleValuePropertyException mvpe) {
                result = null;
            }
            return result;
        }


        /**
         * Nulls sort last: compare(null, x) is +1 and compare(x, null) is -1, so rows with a
         * missing or multiple value follow rows with values, and two nulls tie.
         */
        private int compare( P p1, P p2) {
            if (p1 == null) {
                if (p2 == null) {
                    return 0;
                }
                return +1;
            }
            if (p2 == null) {
                return -1;
            }
            return _comparator.compare(p1, p2);
        }


        private Comparator<? super P> getPropertyComparator() {
            return _comparator;
        }


        @Override
        public boolean isSorterProperty( Object element, String property) {
            // When a property id is set, only a change to that property counts as affecting the
            // sort order.
            if (_property_id != null) {
                return _property_id.equals(property);
            }
            return super.isSorterProperty(element, property);
        }


        private final Comparator<? super P> _comparator;
    }


    public abstract class TreePathPropertyEditingSupport extends PropertyEditingSupport {

        public TreePathPropertyEditingSupport( ColumnViewer viewer, Item column,
                                               ICellEditorCommandRedirectionHandler actionhandler) {
            super(viewer, column, actionhandler);
        }


        /**
         * A multiple value reaches the cell editor as null.
         */
        protected Object getValue( TreePath parentpath, Object element) {
            try {
                return getProperty(parentpath, element);
            } catch (MultipleValuePropertyException mvpe) {
                return null;
            }
        }


        @Override
        protected void initializeCellEditorValue( CellEditor cellEditor, ViewerCell cell) {
            // The editor starts from the value of the row's last segment under its parent path.
            TreePath path = cell.getViewerRow().getTreePath();
            Object value = getValue(path.getParentPath(), path.getLastSegment());
            cellEditor.setValue(value);
        }


        protected abstract void setValue( TreePath path, Object value);


        /**
         * Element-only writes are rejected; saveCellEditorValue calls the path variant instead, so
         * subclasses implement setValue(TreePath, Object).
         */
        @Override
        protected void setValue( Object element, Object value) {
            throw new UnsupportedOperationException();
        }


        @Override
        protected void saveCellEditorValue( CellEditor cellEditor, ViewerCell cell) {
            // Hands the full row path, element last, to the abstract setter.
            Object value = cellEditor.getValue();
            TreePath path = cell.getViewerRow().getTreePath();
            setValue(path, value);
        }
    }
}
