/*
 * Declares the callbacks a column implements to supply one cell's image, plain or styled text,
 * colors and font. Each callback gets the element, its XViewerColumn and the column index, and may
 * throw XViewerException.
 */
package org.eclipse.nebula.widgets.xviewer;

import org.eclipse.jface.viewers.StyledString;
import org.eclipse.nebula.widgets.xviewer.util.XViewerException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public interface IXViewerValueColumn {

   public abstract Image getColumnImage(Object element, XViewerColumn xCol, int columnIndex) throws XViewerException;

   public abstract String getColumnText(Object element, XViewerColumn xCol, int columnIndex) throws XViewerException;

   public abstract Color getBackground(Object element, XViewerColumn xCol, int columnIndex) throws XViewerException;

   public abstract Color getForeground(Object element, XViewerColumn xCol, int columnIndex) throws XViewerException;

   /**
    * A StyledString can carry style ranges over parts of the text, which the plain string from
    * getColumnText cannot.
    */
   public abstract StyledString getStyledText(Object element, XViewerColumn xCol, int columnIndex)
      throws XViewerException;

   public abstract Font getFont(Object element, XViewerColumn xCol, int columnIndex) throws XViewerException;
}
