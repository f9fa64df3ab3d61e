/*
 * Supplies the Content-Type text shown in a table column for web pages, single HTTP transactions
 * and URL match groups. For a transaction, the value is the base value of its Content-Type header,
 * and MultipleValuePropertyException is thrown when repeated Content-Type headers disagree. Pages
 * pass their transactions, and match groups pass their exact matches, to the inherited
 * selectPropertyFromElements. A page whose transactions disagree shows no value, while a match
 * group lets the exception reach the caller.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlMatchGroup;
import com.dalvinia.swt.PropertyColumn;
import com.dalvinia.util.Utils;

import java.util.Collection;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;

/**
 * Custom property column for displaying the HTTP Response's Content-Type.
 */
class ResponseContentTypeColumn extends AbstractSummaryOnCollapseColumn<String>
{
    /**
     * Property key under which this column is registered with the superclass.
     */
    public static final String PROPERTY_CONTENT_TYPE = "HTTP-Response:Content-Type";

    public ResponseContentTypeColumn ()
    {
        super (TextFactory.getText ("HTTP_Content_Type"),
               String.class, PROPERTY_CONTENT_TYPE);
        // Text is left-aligned; the layout weight is 1 with a minimum width of 110.
        _style = SWT.LEFT;
        _layout_data = new ColumnWeightData (1, 110);
    }

    @Override
    protected String getProperty (Object element) throws PropertyColumn.MultipleValuePropertyException
    {
        if (element instanceof WebPage)
        {
            WebPage page = (WebPage)element;
            // Only the collection reference is taken under the lock; the selection runs after the
            // lock is released.
            Collection<HttpTransaction> txns;
            // Read the page's transactions under its modification lock:
            synchronized (page.getModificationLock ())
            {
                txns = page.getTransactions ();
            }
            try
            {
                return selectPropertyFromElements (txns);
            }
            catch (PropertyColumn.MultipleValuePropertyException mvpe)
            {
                // Differing content types within a page show as no value:
                return null;
            }
        }
        else if (element instanceof HttpTransaction)
        {
            HttpTransaction txn = (HttpTransaction)element;
            HttpResponse response = txn.getResponse ();
            if (response == null)
            {
                return null;
            }

            HeaderSet headers = response.getHeaders ();
            // A negative index means the response has no Content-Type header, so nothing is shown.
            int header_idx = headers.findHeaderByID (HeaderID.CONTENT_TYPE);
            if (header_idx < 0)
            {
                return null;
            }
            String type = getContentType (headers, header_idx);
            // Keeps searching past the last found index so that every further Content-Type header
            // is compared with the first.
            for(;;)
            {
                header_idx = headers.findHeaderByID (HeaderID.CONTENT_TYPE,
                                                     header_idx);
                // Ends the scan once no later Content-Type header is found.
                if (header_idx <= 0)
                {
                    break;
                }
                String nexttype = getContentType (headers, header_idx);
                // For example, two headers with "text/html" keep the loop going, while "text/html"
                // followed by "application/json" throws.
                if (Utils.equal (type, nexttype) == false)
                {
                    throw new PropertyColumn.MultipleValuePropertyException ();
                }
                
            }
            return type;
        }
        else if (element instanceof UrlMatchGroup)
        {
            UrlMatchGroup mg = (UrlMatchGroup)element;
            // Use only the exact matches:
            return selectPropertyFromElements (mg.getExactMatches ());
        }
        
        return null;
    }

    private static String getContentType (HeaderSet headers, int idx)
    {
        // Reads the header's value map at idx and returns only its base value.
        return headers.getHeaderValueMap (idx).getBaseValue ();
    }
}
