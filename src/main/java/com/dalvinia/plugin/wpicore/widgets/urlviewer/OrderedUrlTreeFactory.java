/*
 * Creates and configures OrderedUrlTree viewers and holds three display options. Each option is a
 * Boolean that stays null until set, so configureViewer pushes only explicitly chosen options, and
 * it does so after the base configuration. Each setter ignores an unchanged value, stores a new
 * one, and applies it to the viewer if one already exists.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.ColumnConfig;

import org.eclipse.swt.widgets.Composite;

public class OrderedUrlTreeFactory extends AbstractTreeUrlViewerFactory {

    public OrderedUrlTreeFactory() {
        super(TextFactory.getText("Recorded_Order"), DEFAULT_IMAGE_NAME, DEFAULT_VIEWER_ID); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    protected UrlViewer constructViewer(Composite parent, int style) {
        // The tree installs its own title label provider only when this argument is false, that
        // is, when no columns are configured.
        return new OrderedUrlTree(parent, style, !_columns.isEmpty());
    }

    @Override
    protected void configureViewer(UrlViewer viewer) {
        // The base configuration runs first, and the casts below assume the viewer came from
        // constructViewer.
        super.configureViewer(viewer); //configure columns etc

        //inform of various settings
        if (_hide_lonely_transactions != null) {
            ((OrderedUrlTree) viewer).setHideLonelyTransactions(_hide_lonely_transactions);
        }

        if (_show_can_transactions != null) {
            ((OrderedUrlTree) viewer).setShowCanTransactions(_show_can_transactions);
        }

        if (_show_pending_transactions != null) {
            ((OrderedUrlTree) viewer).setShowPendingTransactions(_show_pending_transactions);
        }
    }


    @Override
    protected ColumnConfig createDefaultColumn() {
        return new TestcaseElementTitleColumn();
    }


    public static final int COLUMN_INDEX_TITLE = 0;

    public static final String DEFAULT_IMAGE_NAME = "tree_abbreviated.gif"; //$NON-NLS-1$
    public static final String DEFAULT_VIEWER_ID = "RecordedOrder";

    /**
     * A null value means the option was never set, so the viewer keeps its own default.
     */
    private Boolean _hide_lonely_transactions;
    private Boolean _show_can_transactions;
    private Boolean _show_pending_transactions;

    public void setHideLonelyTransactions(boolean hide) {
        // Only a real change goes further; the first call always does, because the field is still
        // null at that point.
        if (_hide_lonely_transactions != null && hide == _hide_lonely_transactions.booleanValue())
            return;

        _hide_lonely_transactions = hide;

        OrderedUrlTree viewer = (OrderedUrlTree) getCreatedViewer();
        if (viewer != null) {
            viewer.setHideLonelyTransactions(hide);
            // Refreshing makes the content provider re-run, so affected rows appear or vanish
            // right away.
            viewer.refresh();
        }
    }

    public Boolean getHideLonelyTransactions() {
        return _hide_lonely_transactions;
    }

    public void setShowCanTransactions(boolean showcan) {
        if (_show_can_transactions != null && showcan == _show_can_transactions.booleanValue())
            return;

        _show_can_transactions = showcan;

        OrderedUrlTree viewer = (OrderedUrlTree) getCreatedViewer();
        if (viewer != null) {
            viewer.setShowCanTransactions(showcan);
            viewer.refresh();
        }
    }

    public void setShowPendingTransactions(boolean showpending) {
        if (_show_pending_transactions != null && showpending == _show_pending_transactions.booleanValue()) {
            return;
        }

        _show_pending_transactions = showpending;

        OrderedUrlTree viewer = (OrderedUrlTree) getCreatedViewer();
        if (viewer != null) {
            viewer.setShowPendingTransactions(showpending);
        }
    }
}
