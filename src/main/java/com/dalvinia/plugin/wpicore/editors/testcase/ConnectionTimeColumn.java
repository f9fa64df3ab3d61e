/*
 * Table column that shows connection delay. A transaction shows its own connection duration. A
 * page shows a value only when exactly one of its transactions has a nonzero connection duration.
 * A match group defers to the superclass's selection over its exact matches. The constructor sets
 * the column's width weight and its duration formatter.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.DurationFormat2;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ColumnWeightData;

class ConnectionTimeColumn extends AbstractSummaryOnCollapseColumn<Long>
{
    public ConnectionTimeColumn()
    {
        super(TextFactory.getText("Connection_Delay"), Long.class, PROPERTY_CONNECTION_DELAY);
        _layout_data = new ColumnWeightData(1, 60);
        _formatter = new DurationFormat2(2);
    }

    /**
     * Single place the metric is read, so the page filter and the returned values use the same
     * field.
     */
    private static long getDuration(final HttpTransaction txn)
    {
        return txn.getMetrics().getConnectionDuration();
    }

    @Override
    protected Long getProperty(final Object element)
	throws PropertyColumn.MultipleValuePropertyException
    {
        if (element instanceof WebPage)
        {
            final WebPage page = (WebPage) element;
            List<HttpTransaction> txns = page.getTransactions();
            // The transactions are copied into a new list so the removals below never touch the
            // page's own list.
            txns = new LinkedList<HttpTransaction>(txns);

	    for (final Iterator<HttpTransaction> it = txns.iterator(); it.hasNext(); )
	    {
		final HttpTransaction txn = it.next();
		if (getDuration(txn) == 0L) it.remove();
	    }

	    // Example: durations 0, 45, 0 leave one entry and give 45; all zeros give 0; durations 30
	    // and 45 give null, meaning there is no single value.
	    switch(txns.size())
	    {
	    case 0: return 0L;
	    case 1: return getDuration(txns.get(0));
	    default: return null;
	    }
        }
        else if (element instanceof HttpTransaction)
        {
            final HttpTransaction txn = (HttpTransaction) element;
            return getDuration(txn);
        }
        else if (element instanceof UrlMatchGroup)
        {
	    final UrlMatchGroup group = (UrlMatchGroup) element;
            // This superclass call is the only place in this method from which
            // MultipleValuePropertyException can arise.
            return selectPropertyFromElements(group.getExactMatches());
        }

        // Any other element type has no connection delay and yields null.
        return null;
    }

    /**
     * Property key handed to the superclass constructor.
     */
    public static final String PROPERTY_CONNECTION_DELAY = "ConnectionDelay";
}
