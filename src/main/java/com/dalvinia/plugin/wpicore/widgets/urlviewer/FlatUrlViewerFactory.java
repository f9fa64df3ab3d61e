/*
 * Registers the flat URL list under the "Flat" id with its label and icon. It keeps the
 * dynamic-columns flag, hands it to each FlatUrlViewer it builds, and offers FlatURLColumn as the
 * default column.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.swt.widgets.Composite;

public class FlatUrlViewerFactory extends UrlViewerFactory {
    public FlatUrlViewerFactory(boolean dynamiccolumns) {
        super(TextFactory.getText("Flat"), "tree_flat.gif", DEFAULT_VIEWER_ID); //$NON-NLS-1$ //$NON-NLS-2$
        _dynamic_columns = dynamiccolumns;
    }

    @Override
    protected UrlViewer constructViewer(Composite parent, int style) {
        return new FlatUrlViewer(parent, style, _dynamic_columns);
    }

    @Override
    protected ColumnConfig createDefaultColumn() {
        return new FlatURLColumn();
    }

    public static String DEFAULT_VIEWER_ID = "Flat";

    private final boolean _dynamic_columns;
}
