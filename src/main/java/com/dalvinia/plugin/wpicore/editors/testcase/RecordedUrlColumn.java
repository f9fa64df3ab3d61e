/*
 * Supplies the column that shows each row's recorded URL. When the URL's current data source is a
 * structured UrlDataSource, it rebuilds the text from the URL's child fields and colours each
 * field or annotated region by who first authored its data source. getProperty and the label
 * provider both go through elementToVisibleTransaction: a transaction row shows its own URL, a
 * collapsed page shows its page transaction's URL, and an expanded page shows none. On tree
 * viewers the label provider registers a fixed expansion property when initialized and removes it
 * when disposed, so expanding or collapsing a row relabels this column.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.transaction.AnnotationAssignment;
import com.dalvinia.plugin.wpicore.editors.transaction.RegionReader;
import com.dalvinia.plugin.wpicore.view.fields2.FieldColorState;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.util.ArrayList;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.widgets.Item;

/**
 * Column which shows "recorded" URLs, with color highlighting of the configured 
 * URL regions.<br> 
 * 
 */
class RecordedUrlColumn extends PropertyColumn<String> {

    /**
     * Constructor.
     * @param editor owning editor
     */
    RecordedUrlColumn (TestcaseEditorPane editor) {
        super (TextFactory.getText("URL"), String.class, PROPERTY_RECORDED_URL);
        _tceditor = editor;
        // Weight 2 shares spare width with other weighted columns, and 250 is the minimum width in
        // pixels.
        _layout_data = new ColumnWeightData (2, 250);
        _auto_expand_to_packed_width = true;
    }

    @Override
    protected CellLabelProvider getLabelProvider (ColumnViewer viewer) { 
        // Each call builds a new provider with its own CellWidthUpdater, which the provider asks
        // to expand the column width after every cell update.
        return new RecordedUrlLabelProvider (new CellWidthUpdater());
    }

    @Override
    protected EditingSupport createEditingSupport (ColumnViewer viewer, Item column_widget) {
        return new UrlDatasourceEditingSupport (viewer, column_widget, _tceditor);
    }

    /**
     * The expanded flag matters only for non-transaction elements. A transaction always yields
     * itself, and any expanded non-transaction yields null. A collapsed WebPage yields its page
     * transaction, and anything else, including null, yields null.
     */
    static HttpTransaction elementToVisibleTransaction (boolean expanded, Object element) {
        if (element instanceof HttpTransaction) {
            return (HttpTransaction) element;
        } else if (expanded) {
            // an expanded page shows no URL of its own
            return null;
        } else if (element instanceof WebPage) {
            final WebPage page = (WebPage) element;
            // The page transaction is read while holding the page's modification lock, so it is
            // not read while another thread holding that lock changes the page.
            synchronized (page.getModificationLock()) { return page.getPageTransaction(); }
        } else {
            return null;
        }
    }

    @Override
    protected String getProperty (Object element) {
        // Passing false means a page's property is always its page transaction's URL, whatever its
        // expansion state; only the label provider blanks expanded pages.
        final HttpTransaction txn = elementToVisibleTransaction (false, element);
        if (txn != null) {
            return txn.getRequest().getFullURL (txn.isSecure());
        } else if (element instanceof PendingTransactionElement) {
            return ((PendingTransactionElement) element).getUrl();
        } else {
            return null;
        }
    }

    /** Property which should cause a redraw when an element expands or contracts */
    public static final String PROPERTY_RECORDED_URL = "RecordedURL"; //$NON-NLS-1$
    
    /**
     * A single shared instance that always reports PROPERTY_RECORDED_URL, so the same object is
     * registered in initialize and unregistered in dispose.
     */
    static final TreeViewerExpansionUpdateHandler.PropertyChangeSupplier EXPANSION_CHANGE_SUPPLIER = new TreeViewerExpansionUpdateHandler.FixedPropertyChangeSupplier (PROPERTY_RECORDED_URL);
    
    static class RecordedUrlLabelProvider extends StyledCellLabelProvider {
    
        RecordedUrlLabelProvider (CellWidthUpdater updater) {
            _width_updater = updater; 
        }
        
        @Override
        public void update (ViewerCell cell) {
            final Object element = cell.getElement();
            // isRowExpanded returns a Boolean that may be null; comparing with Boolean.TRUE treats
            // null as collapsed instead of throwing on unboxing.
            final boolean expanded = Boolean.TRUE.equals (TreeViewerExpansionUpdateHandler.isRowExpanded (cell));
            final HttpTransaction txn = elementToVisibleTransaction (expanded, element);
            if (txn == null) { 
                updateNonTransaction (cell);
            } else {
                try {
                    update (cell, txn);
                } catch (RuntimeException re) {
                    final String url = txn.getRequest().getFullURL (txn.isSecure());
                    Debug.log.out ("RecordedUrlColumn - unable to configure styled URL for " + url + ":", re); //$NON-NLS-1$ //$NON-NLS-2$
                    cell.setImage (null); 
                    cell.setText (url); 
                    cell.setStyleRanges (null); 
                    cell.setForeground (null); 
                    cell.setBackground (null);
                }
            }
            // Runs after text, ranges and colours are set, because the JFace implementation
            // triggers the owner-draw repaint that paints them.
            super.update (cell); 
            cell.setImage (null); 
            // Done last so the width is measured against the final text of this cell.
            _width_updater.expandColumnWidth (cell);
        }
        
        private final CellWidthUpdater _width_updater;
        
        /** display whatever url can be found for an element that is not a transaction */
        private void updateNonTransaction (ViewerCell cell) {
            cell.setImage (null);
            cell.setStyleRanges (null);
            cell.setForeground (null);
            cell.setBackground (null);
            String url = ""; //$NON-NLS-1$
            final Object element = cell.getElement();
            if (element instanceof PendingTransactionElement) {
                url = ((PendingTransactionElement) element).getUrl();
            }
            cell.setText (url);
        }
            
        /**
         * Two outcomes: with a structured UrlDataSource the text is assembled field by field with
         * per-range colours; otherwise the raw full URL is shown, coloured as a whole by its
         * source's category.
         */
        private void update (ViewerCell cell, HttpTransaction txn) {
            cell.setImage (null);
            final UrlFieldFacade url = new HttpRequestFieldFacade (txn).getUrl();
            final DataSource urlsource = url.getCurrentSource (true);
            if (! (urlsource instanceof UrlDataSource)) {
                // if we don't have a nicely-structured URL, fall back on the raw original URL
                cell.setText (txn.getRequest().getFullURL (txn.isSecure()));
                cell.setStyleRanges (null); 
                // A null source falls into the Conflict colours here.
                final FieldColorState colors = catagorize (urlsource);
                cell.setForeground (colors.getForegroundColor()); 
                cell.setBackground (colors.getBackgroundColor());
            } else {
                final StringBuilder content = new StringBuilder (512);
                final String protocol_prefix = txn.isSecure() ? "https://" : "http://"; //$NON-NLS-1$ //$NON-NLS-2$ 
                content.append (protocol_prefix);
                final ArrayList<StyleRange> ranges = new ArrayList<StyleRange>();
                for (FieldFacade field: url.getChildren()) { 
                    add (field, content, ranges); 
                }
                cell.setText (content.toString()); 
                cell.setStyleRanges (ranges.toArray (new StyleRange[ranges.size()]));
                // Cell-wide colours are cleared so that only the style ranges colour the
                // structured URL.
                cell.setForeground (null); 
                cell.setBackground (null);
            }
        }
        
        /**
         * Appends one URL field to text and adds its style ranges. A constant-region replacer
         * source is decoded as UTF-8 and gets one range per annotation. Any other source gets one
         * range over the whole value, except recorded (Unconfigured) values, which keep default
         * colours.
         */
        private void add (FieldFacade field, StringBuilder text, ArrayList<StyleRange> ranges) {
            final DataSource source = field.getCurrentSource (true); 
            if (source instanceof IConstantRegionReplacerDataSource) {
                final RegionReader reader = new RegionReader (
                        field.getDisplayName(), (IConstantRegionReplacerDataSource) source, "UTF-8"); //$NON-NLS-1$
                reader.decode();
                for (AnnotationAssignment assignment: reader.getAnnotations()) {
                    final FieldColorState state = catagorize (assignment.getSource());
                    // Annotation offsets are relative to the decoded content, so they are shifted
                    // by the text already built. With 20 characters built and an annotation at
                    // offset 3 of length 4, the range covers characters 23 to 26.
                    ranges.add (new StyleRange (
                            text.length() + assignment.getOffset(), 
                            assignment.getLength(),
                            state.getForegroundColor(), 
                            state.getBackgroundColor()));
                }
                // Appended only after the ranges are built, so text.length() above still marks
                // where this field starts.
                text.append (reader.getDecodedContent());
            } else {
                final FieldColorState state = catagorize (source);
                final String value = field.getStringValue();
                if (state != FieldColorState.Unconfigured) {
                     ranges.add (new StyleRange (
                        text.length(), 
                        value.length(),
                        state.getForegroundColor(), 
                        state.getBackgroundColor()));                
                }
                text.append (value);
            }
        }
        
        /**
         * Maps a data source to display colours. A missing source is Conflict, and a source whose
         * initial author is human is User. The Recorded automated author is Unconfigured, and
         * every other author is Auto.
         */
        private static FieldColorState catagorize (DataSource source) {
            if (source == null) {               
                return FieldColorState.Conflict; 
            } else {
                final DataSourceAuthor author = DataSourceAnalyzer.getInitialAuthor (source);
                if (author instanceof HumanDataSourceAuthor) {
                    return FieldColorState.User;
                } else if (AutomatedDataSourceAuthor.Recorded.equals (author)) { 
                    return FieldColorState.Unconfigured; 
                } else {
                    return FieldColorState.Auto;
                }
            }
        }
    
        @Override
        public boolean isLabelProperty (Object element, String property) {
            // Only a change to PROPERTY_RECORDED_URL makes the viewer relabel this column for an
            // element.
            return PROPERTY_RECORDED_URL.equals (property); 
        }
        
        @Override
        public void initialize (ColumnViewer viewer, ViewerColumn column) {
            super.initialize (viewer, column);
            // Expansion exists only in tree viewers, so other viewers register nothing.
            if (viewer instanceof AbstractTreeViewer) {
                TreeViewerExpansionUpdateHandler.registerExpansionProperty (
                    (AbstractTreeViewer) viewer, EXPANSION_CHANGE_SUPPLIER); 
            }
        }

        @Override
        public void dispose (ColumnViewer viewer, ViewerColumn column) {
            // Unregisters the same supplier instance that initialize registered, before the base
            // class is disposed.
            if (viewer instanceof AbstractTreeViewer) {
                TreeViewerExpansionUpdateHandler.unregisterExpansionProperty (
                    (AbstractTreeViewer) viewer, EXPANSION_CHANGE_SUPPLIER); 
            }
            super.dispose (viewer, column);
        }
        
    }
    
    private final TestcaseEditorPane _tceditor;
}
