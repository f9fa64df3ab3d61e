/*
 * Supplies the cell texts for the sorting page's rows by comparing the requested column with the
 * three shared column definitions of SortCustomUISection. No images are drawn, and the listener
 * and dispose hooks do nothing.
 */
package org.eclipse.nebula.widgets.xviewer.customize.dialog;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerLabelProvider;
import org.eclipse.nebula.widgets.xviewer.XViewerText;
import org.eclipse.swt.graphics.Image;

/**
 * Class implements a BaseLabelProvider used to label the SortUI
 * 
 */
class SortUILabelProvider extends XViewerLabelProvider{

   SortUILabelProvider(XViewer viewer) {
      super(viewer);
   }

   @Override
   public Image getColumnImage(Object element, XViewerColumn xCol, int columnIndex) throws Exception {
      return null;
   }

   /**
    * Texts come from localized keys. For example, a sorted, descending row shows the sort.true and
    * order.desc texts, while an unsorted row shows sort.false and an empty order cell whatever its
    * direction. Any other column gets null.
    */
   @Override
   public String getColumnText(Object element, XViewerColumn xCol, int columnIndex) throws Exception{
      SortData data = (SortData)element;
      if( xCol.equals(SortCustomUISection.COLUMN_NAME) )
         return data.getName();
      else if( xCol.equals(SortCustomUISection.COLUMN_SORT) ){
         if( data.isSort() )
            return XViewerText.get("sort.true");
         else
            return XViewerText.get("sort.false");
      }
      else if( xCol.equals(SortCustomUISection.COLUMN_ORDER) ){
         if(data.isSort()){
            if( data.isAscending() )
               return XViewerText.get("order.asc");
            else
               return XViewerText.get("order.desc");
         }
         else
            return "";
      }
      else
         return null;
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.viewers.BaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener) */
   public void addListener(ILabelProviderListener listener) {
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.viewers.BaseLabelProvider#dispose() */
   public void dispose() {
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.viewers.BaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String) */
   public boolean isLabelProperty(Object element, String property) {
      // Only the sort and order ids count as label properties, so viewer updates that name either
      // of them cause a relabel. The name never changes through editing.
      if(property.equals(SortCustomUISection.COLUMN_SORT.getId()) || property.equals(SortCustomUISection.COLUMN_ORDER.getId()) )
         return true;
      else
         return false;
   }

   /* (non-Javadoc)
    * @see org.eclipse.jface.viewers.BaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener) */
   public void removeListener(ILabelProviderListener listener) {
   }

}
