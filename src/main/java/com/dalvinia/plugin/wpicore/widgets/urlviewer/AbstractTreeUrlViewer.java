/*
 * Wraps a JFace tree viewer as a URL viewer, optionally inside its own composite with a
 * TreeColumnLayout, and owns its columns, handlers and custom drawing. The constructor builds the
 * viewer and hooks SWT MeasureItem, EraseItem and PaintItem listeners. These raise rows to 32
 * pixels, draw three-digit cell texts as coloured pill badges and add a goal-relative bar to
 * DURATION cells. Columns are tracked in two index-aligned lists, one of configurations and one of
 * live columns, so a hidden column keeps its slot and can be recreated at the right position. The
 * inner CustomTreeViewer decides selectability by walking content-provider parents up to a node
 * that already has a tree item.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.jface.viewers.CollapseToDefaultLevelHandler;
import com.dalvinia.jface.viewers.TreeViewerPatched;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.ModernTableColors;
import com.dalvinia.swt.ColumnConfig;
import com.dalvinia.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.handlers.ExpandAllHandler;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

public abstract class AbstractTreeUrlViewer extends SimpleUrlViewer
{

    /* 
     * Tree viewer that can tell whether an element is selectable. If the element has no tree node yet,
     * ITreeContentProvider#getParent() is used to recursively look for an existing ancestor. If none
     * is found, the element is deemed unselectable.
     */
    private static final class CustomTreeViewer extends TreeViewerPatched
    {

        public CustomTreeViewer( final Composite parent, int style )
        {
            super( parent, style );
        }

        /* 
         * Defers the layout of the tree's parent while the viewer is busy.
         */
        @Override
        protected void setBusy( boolean busy )
        {
        	// Only a real change of busy state touches the parent, because SWT counts calls to
        	// setLayoutDeferred and each true must be matched by a false; repeating setBusy(true)
        	// would otherwise leave layout deferred.
        	boolean busy_changing = isBusy() ^ busy;
            super.setBusy( busy );
            if ( busy_changing )
                getTree().getParent().setLayoutDeferred( busy );
        }

        public boolean canSelect( Object element )
        {
            // An element counts as selectable when it already has an item, or would get one by
            // expanding an ancestor that has not yet built its children.
            return getSelectableState( element ) != SelectabilityState.NO_MATCH;
        }

        private SelectabilityState getSelectableState( final Object element )
        {
            // Looks up the item already created for the element; when there is none, the content
            // provider's parent chain is followed recursively, one level per call.
            Widget widget = internalGetWidgetToSelect( element );
            if ( widget != null )
            {
                Item[] children = getChildren( widget );

                // A first child with no data is the placeholder a lazily filled node holds before
                // expansion, so only a first child with data means the real children exist.
                if ( children != null && children.length > 0 && children[0].getData() != null )
                    return SelectabilityState.PRESENT_WITH_CHILDREN;

                return SelectabilityState.PRESENT_NO_CHILDREN;
            }

            // Walking upward needs a tree content provider; any other provider is logged and
            // treated as no match.
            IContentProvider provider = getContentProvider();
            if ( !(provider instanceof ITreeContentProvider) )
            {
                Debug.log.out( "AbstractTreeUrlViewer$CustomTreeViewer - unexpected content provider: " + Utils.lookupClass( provider ) );
                return SelectabilityState.NO_MATCH;
            }

            Object parent = ((ITreeContentProvider)provider).getParent( element );
            // A root element without an item cannot be reached by expanding anything.
            if ( parent == null )
                return SelectabilityState.NO_MATCH;

            SelectabilityState parentstate = getSelectableState( parent );
            // Example: an element whose parent item is still collapsed and unfilled yields
            // PENDING_EXPANSION. If the parent already shows its real children and this element is
            // not among them, it is NO_MATCH. Deeper missing ancestors pass their state down
            // unchanged.
            switch ( parentstate )
            {
                case PRESENT_NO_CHILDREN:
                    return SelectabilityState.PENDING_EXPANSION;

                case PRESENT_WITH_CHILDREN:
                    return SelectabilityState.NO_MATCH;

                default:
                    return parentstate;
            }
        }

        /**
         * PRESENT states mean an item exists, PENDING_EXPANSION means an ancestor's expansion can
         * create it, and NO_MATCH means neither.
         */
        enum SelectabilityState
        {
            NO_MATCH, PRESENT_NO_CHILDREN, PRESENT_WITH_CHILDREN, PENDING_EXPANSION
        };
    }

    public AbstractTreeUrlViewer( final Composite parent, final int style, final boolean usecol_layout )
    {
        Composite tree_owner = parent;
        // TreeColumnLayout sizes the columns of the tree inside the composite it is set on, so the
        // tree gets its own composite rather than sharing the caller's.
        if ( usecol_layout )
        {
            tree_owner = new Composite( parent, SWT.NONE );
            TreeColumnLayout layout = new TreeColumnLayout();
            tree_owner.setLayout( layout );
        }
        _viewer = new CustomTreeViewer( tree_owner, style );
        
        // Provide a minimum row height for better HTTP code visibility (with room for pill badges)
        _viewer.getTree().addListener( SWT.MeasureItem, event -> {
            // Rows are at least 32 pixels high so the 18-pixel status badges fit with space around
            // them.
            event.height = Math.max( event.height, 32 );
        } );
        
        // Setup modern table painting
        setupModernTablePainting();
        
        // With the column layout, the wrapper composite is what callers place and lay out;
        // otherwise it is the tree itself.
        _control = usecol_layout ? tree_owner : _viewer.getControl();
        
        // Hash lookup speeds the element-to-item lookups that CustomTreeViewer performs.
        _viewer.setUseHashlookup( true );
    }
    
    /**
     * Registers three listeners on the tree. They read cell text and item data at paint time, so
     * they share no state beyond the colour set for the tree's display.
     */
    private void setupModernTablePainting()
    {
        Tree tree = _viewer.getTree();
        Display display = tree.getDisplay();
        ModernTableColors colors = ModernTableColors.getInstance( display );
        
        // Custom paint for status code pill badges
        tree.addListener( SWT.PaintItem, event -> {
            TreeItem item = (TreeItem) event.item;
            
            // Get text for this column
            String text = item.getText( event.index );
            // Any cell whose text is exactly three digits, in any column, is drawn as a badge;
            // every other cell falls back to default painting.
            if ( text == null || !text.matches( "\\d{3}" ) )
            {
                // Not a status code, use default painting
                return;
            }
            
            // Draw status code as a pill badge
            int code = Integer.parseInt( text );
            
            // Choose colors based on status code class
            org.eclipse.swt.graphics.Color bgColor;
            org.eclipse.swt.graphics.Color fgColor;
            
            // Example: 204 takes the success colours, 302 the redirect colours, and 404 or 500 the
            // error colours; codes below 200 also land in the error branch.
            if ( code >= 200 && code < 300 )
            {
                // 2xx - Success
                bgColor = colors.successBg;
                fgColor = colors.successFg;
            }
            else if ( code >= 300 && code < 400 )
            {
                // 3xx - Redirect
                bgColor = colors.redirectBg;
                fgColor = colors.redirectFg;
            }
            else
            {
                // Anything else - Error
                bgColor = colors.errorBg;
                fgColor = colors.errorFg;
            }
            
            // Calculate badge dimensions
            Point textSize = event.gc.textExtent( text );
            // A badge is the text width plus 8 pixels of padding on each side, but never narrower
            // than 40 pixels; its height is fixed.
            int badgeWidth = Math.max( 40, textSize.x + 16 );
            int badgeHeight = 18;
            
            // Calculate column position to center the badge
            // Takes the cell's own bounds, which follow the display order and horizontal scroll,
            // to find this column's left edge.
            Rectangle cell = item.getBounds( event.index );
            int x = cell.x;
            int columnWidth = cell.width;
            
            // Center badge horizontally within the column
            Rectangle bounds = event.getBounds();
            // Example: in a 100-pixel cell, a 40-pixel badge starts 30 pixels in from the cell's
            // left edge; vertically the 18-pixel badge is centred in the row's paint bounds.
            int badgeX = x + (columnWidth - badgeWidth) / 2;
            int badgeY = bounds.y + (bounds.height - badgeHeight) / 2;
            
            // Draw badge background
            event.gc.setBackground( bgColor );
            event.gc.fillRoundRectangle( badgeX, badgeY, badgeWidth, badgeHeight, 8, 8 );
            
            // Draw badge text
            event.gc.setForeground( fgColor );
            int textX = badgeX + (badgeWidth - textSize.x) / 2;
            int textY = badgeY + (badgeHeight - textSize.y) / 2;
            event.gc.drawText( text, textX, textY, true );
        } );
        
        // Custom paint for row selection/hover with modern colors
        tree.addListener( SWT.EraseItem, event -> {
            TreeItem item = (TreeItem) event.item;
            // For badge cells, the whole background is filled here with the selection, hover or
            // tree colour, and doit is cleared so SWT paints no default background over it.
            String code_text = item.getText( event.index );
            
            // Only customize status code column
            if ( code_text != null && code_text.matches( "\\d{3}" ) )
            {
                org.eclipse.swt.graphics.Color bgColor;
                
                if ( (event.detail & SWT.SELECTED) != 0 )
                {
                    // Selected row - use default system highlight
                    bgColor = display.getSystemColor( SWT.COLOR_LIST_SELECTION );
                }
                else if ( (event.detail & SWT.HOT) != 0 )
                {
                    // Hover state
                    bgColor = colors.hoverBg;
                }
                else
                {
                    // Normal row background
                    bgColor = tree.getBackground();
                }
                
                // Fill the background
                event.gc.setBackground( bgColor );
                event.gc.fillRectangle( event.getBounds() );
                
                // The PaintItem listener will draw the status code badge on top
                event.doit = false;
            }
            // For non-status-code columns, use default painting
            else if ( (event.detail & SWT.HOT) != 0 )
            {
                // Apply subtle hover background for all columns
                event.gc.setBackground( colors.hoverBg );
                // Other cells only get the hover fill; clearing SWT.HOT stops the platform hover
                // highlight from covering it, while selection is still drawn by default.
                event.gc.fillRectangle( event.x, event.y, event.width, event.height );
                // Remove the HOT flag to prevent default hover highlighting
                event.detail &= ~SWT.HOT;
            }
            // Let default painting handle selection for non-status-code columns
        } );
        
        // Custom paint for duration column progress bars
        tree.addListener( SWT.PaintItem, event -> {
            // The bar is chosen by heading text, so only a column titled DURATION, or DURATION
            // followed by a space and more text, gets one.
            TreeColumn column = tree.getColumn( event.index );
            String column_text = column.getText();
            
            // Only render performance bar for Duration column
            if ( !column_text.equals( "DURATION" ) && !column_text.startsWith( "DURATION " ) )
            {
                return;
            }
            
            TreeItem item = (TreeItem) event.item;
            String duration_text = item.getText( event.index );
            
            if ( duration_text == null || duration_text.isEmpty() )
            {
                return;
            }
            
            // Get the data object (WebPage or HttpTransaction) from the tree item
            Object data = item.getData();
            if ( data == null )
            {
                return;
            }
            
            // The upper bound comes from the row's goal: the transaction goal for an
            // HttpTransaction, the page goal for a WebPage. A missing or no-op goal, another data
            // type, or any exception while reading them leaves the cell without a bar.
            long max_duration = 0;
            long actual_duration = 0;
            
            // Get performance goal from the data object
            try
            {
                if ( data instanceof HttpTransaction )
                {
                    HttpTransaction tx = (HttpTransaction) data;
                    TransactionDurationGoal goal = tx.getDurationGoal();
                    if ( goal != null && !goal.isNoOp() )
                    {
                        max_duration = goal.getMaxDuration();
                    }
                    else
                    {
                        // No valid goal, skip rendering
                        return;
                    }
                }
                else if ( data instanceof WebPage )
                {
                    WebPage page = (WebPage) data;
                    DurationGoal goal = page.getPerformanceGoal();
                    if ( goal != null && !goal.isNoOp() )
                    {
                        max_duration = goal.getMaxDuration();
                    }
                    else
                    {
                        // No valid goal, skip rendering
                        return;
                    }
                }
                else
                {
                    // Unknown data type
                    return;
                }
            }
            catch ( Exception e )
            {
                // If we can't get duration data, skip rendering
                return;
            }
            
            // A non-positive maximum gives no usable ratio, so no bar is drawn.
            if ( max_duration <= 0 )
            {
                // Max duration not set, skip rendering
                return;
            }
            
            // Parse actual duration from text
            actual_duration = parseDurationFromText( duration_text );
            // The measured value is read back from the cell text, so a format
            // parseDurationFromText does not handle yields 0 and no bar.
            if ( actual_duration <= 0 )
            {
                // Couldn't parse duration, skip rendering
                return;
            }
                
                // Calculate progress bar position (smaller, after text)
                Point text_size = event.gc.textExtent( duration_text );
                // The 50 by 6 pixel bar starts 12 pixels after the text and is skipped unless it
                // ends at least 4 pixels before the cell's right edge.
                int bar_x = event.x + text_size.x + 12; // Add 12px spacing after text
                int bar_y = event.y + ( event.height - 6 ) / 2; // Center vertically
                int bar_width = 50;
                int bar_height = 6;
                
                // Make sure it fits in cell
                if ( bar_x + bar_width > event.x + event.width - 4 )
                {
                    return; // Not enough space
                }
                
                // Draw background track
                event.gc.setBackground( colors.barTrack );
                event.gc.fillRoundRectangle( bar_x, bar_y, bar_width, bar_height, 3, 3 );
                
                // Calculate percentage and fill width
                double percentage = (double) actual_duration / max_duration;
                // Example: 900 ms against a 1000 ms goal is 0.9, giving 45 pixels in the warning
                // colour. 1500 ms is 1.5, capped to the full 50 pixels in the bad colour. 400 ms
                // is 0.4, giving 20 pixels in the good colour.
                int fill_width = (int) ( bar_width * Math.min( percentage, 1.0 ) );
                
                // Choose color based on performance
                org.eclipse.swt.graphics.Color fillColor;
                if ( percentage > 1.0 )
                {
                    // Over max - bad
                    fillColor = colors.barBad;
                }
                else if ( percentage > 0.8 )
                {
                    // 80-100% - warning
                    fillColor = colors.barWarning;
                }
                else
                {
                    // Under 80% - good
                    fillColor = colors.barGood;
                }
                
                // Draw filled portion
                event.gc.setBackground( fillColor );
                // A very small ratio truncates to zero width, and then only the track is drawn.
                if ( fill_width > 0 )
                {
                    event.gc.fillRoundRectangle( bar_x, bar_y, fill_width, bar_height, 3, 3 );
                }
        } );
    }
    
    /**
     * Parses duration from formatted text like "123ms" or "0.45s".
     */
    private long parseDurationFromText( String text )
    {
        try
        {
            // Example: "0.45s" becomes 450 and "123ms" becomes 123; the extra ms test is needed
            // because both suffixes end in s.
            text = text.trim();
            
            // Handle seconds format (e.g., "1.23s")
            if ( text.endsWith( "s" ) && !text.endsWith( "ms" ) )
            {
                // Seconds are truncated to whole milliseconds, so "1.2345s" gives 1234.
                String numStr = text.substring( 0, text.length() - 1 );
                double seconds = Double.parseDouble( numStr );
                return (long) ( seconds * 1000.0 );
            }
            
            // Handle milliseconds format (e.g., "123ms")
            if ( text.endsWith( "ms" ) )
            {
                String numStr = text.substring( 0, text.length() - 2 );
                return Long.parseLong( numStr );
            }
            
            // Text with neither suffix, or with a number that fails to parse, gives 0, which the
            // paint listener treats as no duration.
            return 0;
        }
        catch ( Exception e )
        {
            return 0;
        }
    }

    @Override
    public Control getControl()
    {
        return _control;
    }

    @Override
    public TreeViewer getViewer()
    {
        return _viewer;
    }

    @Override
    public void addColumn( ColumnConfig config, boolean initial_visiblity )
    {
        // Each configuration gets a slot whether visible or not, so configuration index and column
        // slot stay aligned.
        _column_configurations.add( config );

        // A hidden column is held as a null entry until setColumnVisible creates it.
        TreeViewerColumn column = null;
        if ( initial_visiblity )
            column = config.createColumn( _viewer );
        _columns.add( column );

        if ( column != null )
            initializeColumn( column );
    }

    private void initializeColumn( TreeViewerColumn column )
    {
        // The moveable flag is applied only once setColumnsMoveable has set it; before that, new
        // columns keep the SWT default.
        if ( _columns_moveable != null )
            column.getColumn().setMoveable( _columns_moveable );
    }

    @Override
    public void setColumnsMoveable( final boolean moveable )
    {
        // Stored so columns created later by addColumn or setColumnVisible get the same setting as
        // the existing ones.
        _columns_moveable = moveable;
        for ( TreeColumn tc : _viewer.getTree().getColumns() )
            tc.setMoveable( moveable );
    }

    @Override
    public void setCellLinesVisible( final boolean linesvisible )
    {
        _viewer.getTree().setLinesVisible( linesvisible );
    }

    @Override
    public void setColumnVisible( ColumnConfig config, final boolean visible )
    {
        // Configurations are matched by equals through indexOf; an unknown one raises
        // NoSuchElementException carrying its heading.
        int index = _column_configurations.indexOf( config );
        if ( index < 0 )
            throw new NoSuchElementException( config._heading );

        TreeViewerColumn column = _columns.get( index );
        boolean nowvisible = column != null;
        if ( nowvisible == visible )
            return;

        if ( visible )
        {
            // The creation index counts only the visible columns before this slot. Example: with
            // configurations A, B, C, D and B hidden, showing D gives 3 minus one null slot, so D
            // is created at tree position 2.
            int visible_index = index;
            for ( int i = 0; i < index; ++i )
                if ( _columns.get( i ) == null )
                    --visible_index;

            column = config.createColumn( _viewer, visible_index );
            _columns.set( index, column );

            initializeColumn( column );
        }
        else
        {
            // Hiding disposes the SWT column and leaves a null slot, so the configuration can
            // recreate the column later.
            column.getColumn().dispose();
            _columns.set( index, null );
        }

        // Re-laying out the control lets a column layout account for the added or removed column.
        if ( _control instanceof Composite )
            ((Composite)_control).layout();
    }

    public void setAutoExpansionLevel( final int level )
    {
        _viewer.setAutoExpandLevel( level );
    }

    @Override
    public void clearSort()
    {
        _viewer.setSorter( null );
        _viewer.getTree().setSortColumn( null );
    }

    @Override
    protected Collection<IHandlerActivation> activateHandlers( final IHandlerService service )
    {
        Collection<IHandlerActivation> activations = super.activateHandlers( service );

        // Handlers are created once per viewer and reused on later activations; each call still
        // adds new activations to the returned collection.
        if ( _expand_all == null )
            _expand_all = new ExpandAllHandler( _viewer );
        activations.add( service.activateHandler( "org.eclipse.ui.navigate.expandAll", _expand_all ) );

        if ( _collapse_all == null )
            _collapse_all = new CollapseToDefaultLevelHandler( _viewer );
        activations.add( service.activateHandler( "org.eclipse.ui.navigate.collapseAll", _collapse_all ) );

        return activations;
    }

    @Override
    public void setColumnHeadingContextMenu( final Menu menu )
    {
        // Any call after a menu has been set fails, even with null; a null menu before that is
        // ignored and leaves the slot free.
        if ( _heading_menu_set )
            throw new IllegalStateException( "heading menu already set" );

        if ( menu == null )
            return;
        else
            _heading_menu_set = true;

        // show the menu only when the click lands in the header area
        _viewer.getTree().addMenuDetectListener( new MenuDetectListener()
        {
            @Override
            public void menuDetected( MenuDetectEvent e )
            {
                Tree tree = (Tree)e.widget;
                Rectangle area = tree.getClientArea();

                // The event reports display coordinates, so they are converted to tree coordinates
                // before being compared with the header band at the top of the client area.
                Point cursorpos = tree.toControl( e.x, e.y );
                if ( !Utils.checkBoundries( area.y, cursorpos.y, area.y + tree.getHeaderHeight() ) )
                    return;

                // Clearing doit suppresses the tree's own context menu for header clicks; the
                // heading menu is shown at the click point instead.
                e.doit = false;
                menu.setLocation( e.x, e.y );
                menu.setVisible( true );
            }
        } );
    }

    @Override
    public void setInput( Collection<HTTPTestCase> testcases )
    {
        super.setInput( testcases );
        // Columns are packed to their content only once, on the first non-empty input; later
        // inputs keep the current widths.
        if ( !_columns_packed && testcases != null && !testcases.isEmpty() )
        {
            packColumns();
            _columns_packed = true;
        }
    }

    @Override
    public boolean canSelect( final Object element )
    {
        // The cast holds because the constructor creates a CustomTreeViewer.
        return ((CustomTreeViewer)_viewer).canSelect( element );
    }

    @Override
    public void packColumns()
    {
        Tree tree = _viewer.getTree();
        try
        {
            // Redraw is off while the columns pack so the tree repaints once; finally turns it
            // back on even if a pack throws.
            tree.setRedraw( false );
            for ( TreeColumn column : tree.getColumns() )
                column.pack();
        }
        finally
        {
            tree.setRedraw( true );
        }
    }

    /**
     * Parallel lists indexed alike: every configuration added, and beside it its live column, or
     * null while hidden.
     */
    private final List<ColumnConfig> _column_configurations = new ArrayList<ColumnConfig>();
    private final List<TreeViewerColumn> _columns = new ArrayList<TreeViewerColumn>();

    /**
     * Created on first activation and kept for later ones.
     */
    private ExpandAllHandler _expand_all;

    private AbstractHandler _collapse_all;

    /**
     * Null until setColumnsMoveable runs, which tells initializeColumn to leave new columns as
     * they are.
     */
    private Boolean _columns_moveable; // ensures correct initialization of new columns

    /**
     * Set once a non-null heading menu has been installed.
     */
    private boolean _heading_menu_set = false;
    /**
     * Set after the first pack so that columns are packed only once.
     */
    private boolean _columns_packed = false;

    protected final TreeViewer _viewer;
    /**
     * Either the wrapper composite or the tree, as chosen in the constructor.
     */
    private final Control _control;
}
