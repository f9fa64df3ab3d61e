/*
 * Builds the flat table viewer by giving the base viewer a transaction content provider and
 * labelling every row with the URL column's label provider.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import org.eclipse.swt.widgets.Composite;

public class FlatUrlViewer extends AbstractTableUrlViewer {

    public FlatUrlViewer(Composite parent, int style, boolean dynamic_columns) {
        super(parent, style, dynamic_columns);

        _viewer.setContentProvider(new TransactionContentProvider());
        _viewer.setLabelProvider(new FlatURLColumn().getLabelProvider(_viewer));
    }

}
