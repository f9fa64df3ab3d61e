/*
 * Hides and shows a table column by its width. The wrapper remembers the width for the visible
 * state, setWidth updates that width and applies it only while visible, and setVisible switches
 * between width 0 with resizing off and the remembered width with resizing on.
 */
package com.dalvinia.swt.table;

import org.eclipse.swt.widgets.TableColumn;

/**
 * Wraps a table column that can be hidden: a hidden column has width 0 and can't be resized, and
 * showing it again restores the width it was given.
 */
public class HideableTableColumn {
    public HideableTableColumn(TableColumn column) {
        _column = column;
        // Starts visible, remembering the column's current width.
        _width = column.getWidth();
    }

    public TableColumn getTableColumn() {
        return _column;
    }

    /**
     * Sets the width the column has while visible; a hidden column keeps width 0 until shown.
     */
    public void setWidth(int width) {
        _width = width;
        if (_visible)
            _column.setWidth(width);
    }

    public void setVisible(boolean visible) {
        // A repeated call does nothing, so hiding twice doesn't record width 0.
        if (visible == _visible)
            return;
        if (!visible) {
            // Keep any width the user dragged the column to, for when it is shown again.
            _width = _column.getWidth();
        }
        _visible = visible;
        _column.setResizable(visible);
        _column.setWidth(visible ? _width : 0);
    }

    private final TableColumn _column;
    private int _width;
    private boolean _visible = true;
}
