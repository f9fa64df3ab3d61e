package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.TreeViewerExpansionUpdateHandler;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.PropertyColumn;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ViewerCell;

/**
 * Column property for which values are labelled with a property-based summary if and only if they are collapsed. This
 * subclass adds the hard-coded logic that this behaviour only applies to {@link WebPage}s and {@link HttpTransaction}s.
 * The actual calculation and formatting of statistics are deferred to subclasses.
 */
public abstract class AbstractSummaryOnCollapseColumn<P>
  extends PropertyColumn<P>
{
  public AbstractSummaryOnCollapseColumn( String heading, Class<P> propertytype, String propertyid )
  {
    super( heading, propertytype, propertyid );
  }

  /**
   * Only HTTP transactions and web pages switch between summary and normal values. Null and every
   * other type return false.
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
          // Any expand or collapse of a summarized element, in either direction, marks its cell
          // for relabelling. Other rows are left alone.
          return isSummarizedElement( element );
        }
      };
  }

  @Override
  protected CellLabelProvider getLabelProvider( ColumnViewer viewer )
  {
    return new SpecificElementLabelProvider();
  }

  protected class SpecificElementLabelProvider
    extends PropertyCellLabelProvider
  {
    protected SpecificElementLabelProvider()
    {
      super( createExpansionListener() );
    }

    @Override
    protected void applyCellUpdate( ViewerCell cell, P property )
      {
      // isRowExpanded is compared with Boolean.TRUE, so a null result falls through to normal
      // labelling. An expanded page or transaction is drawn as a missing property rather than with
      // its value.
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
