package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.TreePathPropertyColumn;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Column path for which values are labelled with a property-based summary if and only if they are collapsed. This
 * subclass adds the hard-coded logic that this behaviour only applies to {@link WebPage}s and {@link HttpTransaction}s.
 * The actual calculation and formatting of statistics are deferred to subclasses.
 */
public abstract class AbstractSummaryOnCollapseTreePathColumn<P>
  extends TreePathPropertyColumn<P>
{
  public AbstractSummaryOnCollapseTreePathColumn( String heading, Class<P> propertytype, String propertyid )
  {
    super( heading, propertytype, propertyid );
  }

  /**
   * Same type rule as the non-path column: only transactions and web pages are summarized. Null
   * and other elements return false.
   */
  protected boolean isSummarizedElement( Object element )
  {
    if ( ! ( ( element instanceof HttpTransaction ) || ( element instanceof WebPage ) ) )
      return false;
    return true;
  }

  protected TreeViewerExpansionUpdateHandler.ElementExpansionListener createExpansionListener()
  {
    return new TreeViewerExpansionUpdateHandler.ElementExpansionListener()
      {
        @Override
        public boolean isPropertyChanged( Object element, boolean expanded )
        {
          // Expanding or collapsing a summarized element requires its cell to be relabelled,
          // whatever the new state.
          return isSummarizedElement( element );
        }
      };
  }

  @Override
  protected CellLabelProvider getLabelProvider( ColumnViewer viewer )
  {
    return new SpecificElementLabelProvider();
  }

  public class SpecificElementLabelProvider
    extends TreePathPropertyCellLabelProvider
  {
    protected SpecificElementLabelProvider()
      {
      super( createExpansionListener() );
      }

    @Override
    protected void applyCellUpdate( ViewerCell cell, P property )
      {
      // A null expansion state counts as not expanded, so the property is shown. Only an expanded
      // transaction or page gets the missing-property rendering.
      if( Boolean.TRUE.equals( TreeViewerExpansionUpdateHandler.isRowExpanded( cell ) ) &&
          isSummarizedElement( cell.getElement() ) )
      {
        applyMissingPropertyCellUpdate( cell, null );
      }
      else
      {
        super.applyCellUpdate( cell, property );
      }
    }
  }  // SpecificElementLabelProvider class
}
