/*
 * Shows how many URLs a tree row stands for, with the count coming from the testcase element
 * facade and depending on the row's parent path. Transactions whose count is shown get an arrows
 * icon, and transactions that intercepted others get a tooltip giving how many. The path-less
 * getProperty passes a null parent path to the path-aware one.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.TreePathPropertyColumn;
import com.dalvinia.swt.WPImageCache;

import java.text.NumberFormat;
import java.util.List;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.graphics.Image;

public class UrlsColumn
   extends TreePathPropertyColumn<Integer>
{
   public static final String PROPERTY_URLS = "URLS";
   public UrlsColumn(TestcaseElementFacade tcfacade)
   {
      super(TextFactory.getText("URLs"), Integer.class, PROPERTY_URLS);
      _tc_facade = tcfacade;
      _layout_data = new ColumnWeightData(1, 50);
      // Integer formatting shows counts without fraction digits, grouped by the default locale.
      _formatter = NumberFormat.getIntegerInstance();
   }
   private final TestcaseElementFacade _tc_facade;
   @Override
   protected Integer getProperty(TreePath parentpath, Object element)
   {
      int count = _tc_facade.getUrlCount(parentpath, element);
      // A negative count from the facade means no value for this row, so the cell stays empty.
      if (count < 0)
      {
         return null;
      }
      else if (count == 1 && element instanceof HttpTransaction)
      {
         // a transaction standing for only itself shows no count
         return null;
      }
      else
      {
         return count;
      }
   }
   @Override
   protected CellLabelProvider getLabelProvider(ColumnViewer viewer)
   {
      return new TreePathPropertyCellLabelProvider()
      {
         @Override
         protected Image getImage(Object element, Integer count)
         {
            if (count == null)
            {
               return null;
            }
            // Example: a transaction counting 3 gets the arrows icon, one counting 1 already has a
            // null property, and a non-transaction row never gets an icon.
            if (!(element instanceof HttpTransaction))
            {
               return null;
            }
            if (count == 1)
            {
               return null;
            }
            return WPImageCache.getInstance().getImage("arrows-left-right.png");
         }
         @Override
         public String getToolTipText(Object element) {
            if (element instanceof HttpTransaction)
            {
               HttpTransaction txn = (HttpTransaction) element;
               // Only a non-empty intercepted list changes the tooltip, and its size is passed as
               // the message argument.
               List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
               if (intercepts != null && !intercepts.isEmpty())
               {
                  return TextFactory.getText("UrlsColumn.hasCAN", new Object[] { intercepts.size() });
               }
            }
            // Other rows, and transactions without intercepts, keep the base tooltip.
            return super.getToolTipText(element);
         }
      };
   }

   @Override
   protected Integer getProperty(Object element) {
      // Without a tree path the facade is asked with null as the parent path.
      return getProperty(null, element);
   }
}
