/*
 * Defines one table column that shows each HTTP transaction's complete URL, with an icon picked
 * per transaction by TransactionImageClassifier. Rows that are not transactions get neither text
 * nor image.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.PropertyColumn;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

public class FlatURLColumn extends PropertyColumn<String> {
    protected static final String PROPERTY_ID_URL = "URL";

    /**
     * The column is left-aligned with a default width of 550, and the "URL" string doubles as its
     * property id.
     */
    protected FlatURLColumn() {
        super(TextFactory.getText("URL"), String.class, PROPERTY_ID_URL);
        _style = SWT.LEAD;
        setWidth(550);
    }

    @Override
    public String getProperty(Object element) {
        if (element instanceof HttpTransaction) {
            HttpTransaction txn = (HttpTransaction) element;
            // The transaction's secure flag is passed so the full URL is built for the kind of
            // connection it used.
            return txn.getRequest().getFullURL(txn.isSecure());
        }

        return null;
    }

    @Override
    public CellLabelProvider getLabelProvider(ColumnViewer viewer) {
        // Only the image is overridden, and text handling stays with the PropertyCellLabelProvider
        // base.
        return new PropertyCellLabelProvider() {
            @Override
            protected Image getImage(Object element, String property) {
                if (element instanceof HttpTransaction) {
                    return TransactionImageClassifier.getImage((HttpTransaction) element);
                } else {
                    return null;
                }
            }
        };
    }


}
