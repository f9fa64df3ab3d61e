/*
 * Shows time to first byte, formatted as a duration, for pages, transactions and URL groups. A
 * page is mapped to its first transaction, a transaction reports its own metric, and a URL group
 * derives one value from its exact matches through the inherited selectPropertyFromElements.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.DurationFormat2;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;

import java.util.List;

import org.eclipse.jface.viewers.ColumnWeightData;

/**
 * Implements a "time to first byte" column for displaying the
 * TTFB values for each element
 */
class TtfbColumn extends AbstractSummaryOnCollapseColumn<Long>
{
   public static final String PROPERTY_TTFB = "TTFB";
   public TtfbColumn()
   {
      super(TextFactory.getText("TTFB"), Long.class, PROPERTY_TTFB);
      _layout_data = new ColumnWeightData(1, 60);
      _formatter = new DurationFormat2(2);
   }
   @Override
   protected Long getProperty(Object element)
         throws PropertyColumn.MultipleValuePropertyException
   {
      if (element instanceof WebPage)
      {
         WebPage page = (WebPage) element;
         List<HttpTransaction> txns = page.getTransactions();
         // A page with no transactions stays a WebPage, matches neither branch below and yields
         // null.
         if (!txns.isEmpty())
         {
            // Rebinding element lets the transaction branch below handle the page's first
            // transaction.
            element = txns.get(0);
         }
      }
      if (element instanceof HttpTransaction)
      {
         HttpTransaction txn = (HttpTransaction) element;
         return txn.getMetrics().getTimeToFirstByte();
      }
      else if (element instanceof UrlMatchGroup)
      {
         UrlMatchGroup group = (UrlMatchGroup) element;
         // Only the group's exact matches feed its value.
         return selectPropertyFromElements(group.getExactMatches());
      }
      else
      {
         return null;
      }
   }
}
