/*
 * Supplies the HTTP method string shown for each row. A transaction gives the method from its
 * request line and a pending transaction element gives its own method. A web page or URL match
 * group takes the single method shared by its transactions through selectPropertyFromElements; a
 * page whose transactions use different methods gets a blank value, while for a match group the
 * mismatch exception is passed on. Other elements have no method.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.PendingTransactionElement;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;

import java.util.Collection;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;

/**
 * The HTTP Method used by a transaction, or shared by all transactions of a
 * web page or URL match group.
 */
class MethodColumn extends AbstractSummaryOnCollapseColumn<String> 
{
   public static final String PROPERTY_HTTP_METHOD = "HTTP-Method";

   //--- Constructors -------------------------------------------------------
   /**
    * Construct a new column which describes the HTTP method of the object to
    * present.
    */
   public MethodColumn()
   {
      super(TextFactory.getText("Method"), String.class, PROPERTY_HTTP_METHOD);
      // Centered cells, weight 1 with a minimum width of 70 pixels.
      _style = SWT.CENTER;
      _layout_data = new ColumnWeightData(1, 70);
   }

   //--- Inherited methods --------------------------------------------------
   @Override
   protected String getProperty(Object element) throws PropertyColumn.MultipleValuePropertyException
   {
      if (element instanceof WebPage)
      {
         WebPage page = (WebPage) element;

         Collection<HttpTransaction> txns;

         // Only fetching the page's transaction collection is done under the page's modification
         // lock; the method values are gathered after the lock is released.
         synchronized (page.getModificationLock())
         {
            txns = page.getTransactions();
         }

         try
         {
            return selectPropertyFromElements(txns);
         }
         catch (PropertyColumn.MultipleValuePropertyException mvpe)
         {
            // Mixed methods on one page, such as GET and POST, give null rather than an error.
            return null;
         }
      }

      if (element instanceof HttpTransaction)
      {
         HttpTransaction txn = (HttpTransaction) element;
         return txn.getRequest().getRequestLine().getMethodString();
      }

      if (element instanceof UrlMatchGroup)
      {
         // Recompute according to the exact matches
         UrlMatchGroup mg = (UrlMatchGroup) element;
         // Unlike a page, a group lets a mismatch exception reach the caller.
         return selectPropertyFromElements(mg.getExactMatches());
      }

      if (element instanceof PendingTransactionElement)
      {
         PendingTransactionElement pte = (PendingTransactionElement) element;
         return pte.getMethod();
      }

      return null;
   }
}
