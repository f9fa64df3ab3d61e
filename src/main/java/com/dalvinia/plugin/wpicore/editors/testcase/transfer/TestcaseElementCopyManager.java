/*
 * Turns a structured selection of transactions, web pages and URL groups into the clipboard
 * formats it can offer, and can place copies of those values on an SWT clipboard. refresh rebuilds
 * an insertion-ordered map from Transfer to value using TransferBuilder. getValue,
 * getAvailableTransfers and copy all read that map, so refresh must run whenever the selection
 * changes. The static helpers map transfer data back to the element class it carries and give a
 * display label for such a class.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iCloneable;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.plugin.wpicore.clipboard.ObjectTransfer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.dnd.URLTransfer;

public class TestcaseElementCopyManager
{
    public void refresh(ISelection selection)
    {
        rebuildSelection(selection);
    }

    private void rebuildSelection(ISelection selection)
    {
        // Clearing first means an empty, unstructured or unsupported selection leaves no transfer
        // types available.
        _available_transfer_types.clear();

        // Ensure a valid selection is provided.
        if (selection.isEmpty())
            return;
        if (!(selection instanceof IStructuredSelection))
            return;

        IStructuredSelection structured = (IStructuredSelection)selection;
        TransferBuilder builder = new TransferBuilder();

        for (Object obj: structured.toArray()) {
            // One unsupported object abandons the whole selection; nothing has been stored yet, so
            // the map stays empty.
            boolean added = builder.add(obj);
            if (!added)
                return;
        }

        // This insertion order is the order getValue searches and copy passes to the clipboard; a
        // null result leaves that transfer out.
        storeResult(WEB_PAGE_TRANSFER, builder.getPages());
        storeResult(TRANSACTION_TRANSFER, builder.getTransactions());
        storeResult(URL_TRANSFER, builder.getUrl());
        storeResult(URLS_TRANSFER, builder.getUrls());
    }

    public void storeResult(Transfer transfer, Object value)
    {
        if (value != null)
            _available_transfer_types.put(transfer, value);
    }

    /**
     * Collects the selection's elements by kind. Pages and transactions exclude each other: a
     * selection mixing both yields neither array, though its URLs are still offered.
     */
    private static class TransferBuilder
    {
        public boolean add(Object obj)
        {
            if (obj instanceof HttpTransaction) {
                HttpTransaction txn = (HttpTransaction)obj;
                addTransaction(txn);
                addUrl(txn.getRequest().getFullURL(txn.isSecure()));
            } else if (obj instanceof WebPage) {
                WebPage page = (WebPage)obj;
                addWebPage(page);

                HttpTransaction txn = page.getPageTransaction();
                addUrl(txn.getRequest().getFullURL(txn.isSecure()));
            } else if (obj instanceof UrlGroup) {
                UrlGroup group = (UrlGroup)obj;

                // A URL group contributes each of its transactions, so it can combine with plain
                // transactions but not with pages.
                for (HttpTransaction txn: group.getGroupedTransactions())
                    addTransaction(txn);

                String url = group.getUrl();
                if (url != null)
                    addUrl(url);
            } else {
                return false;
            }

            return true;
        }

        private void addTransaction(HttpTransaction txn)
        {
            if (_transactions == null)
                _transactions = new ArrayList<HttpTransaction>();

            _transactions.add(txn);
        }

        private void addWebPage(WebPage page)
        {
            if (_pages == null)
                _pages = new ArrayList<WebPage>();

            _pages.add(page);
        }

        /**
         * Holds a String while only one URL has been seen and switches to a StringBuilder on the
         * second, joining with newlines: for URLs a then b, getUrl returns null and getUrls
         * returns a, newline, b.
         */
        private void addUrl(String url)
        {
            if (_urls == null) {
                _urls = url;
            } else {
                if (!(_urls instanceof StringBuilder))
                    _urls = new StringBuilder(_urls);

                ((StringBuilder)_urls).append('\n').append(url);
            }
        }

        public String getUrls()
        {
            if (_urls == null)
                return null;

            return _urls.toString();
        }

        public String getUrl()
        {
            if (_urls instanceof String)
                return (String)_urls;

            return null;
        }

        public HttpTransaction[] getTransactions()
        {
            if (_transactions != null && _pages == null)
                return _transactions.toArray(new HttpTransaction[_transactions.size()]);

            return null;
        }

        public WebPage[] getPages()
        {
            if (_pages != null && _transactions == null)
                return _pages.toArray(new WebPage[_pages.size()]);

            return null;
        }

        private List<WebPage> _pages = null;
        private List<HttpTransaction> _transactions = null;
        private CharSequence _urls = null;
    }

    /**
     * Returns the value of the first transfer, in insertion order, that supports the data type, or
     * null when none does.
     */
    public Object getValue(TransferData datatype)
    {
        for (Map.Entry<Transfer, Object> me: _available_transfer_types.entrySet())
            if (me.getKey().isSupportedType(datatype))
                return me.getValue();

        return null;
    }

    public Map<Transfer, Object> getAvailableTransferMap()
    {
        // This is a read-only view, so later refresh calls change what it shows.
        return Collections.unmodifiableMap(_available_transfer_types);
    }

    public Transfer[] getAvailableTransfers()
    {
        Set<Transfer> transfers = _available_transfer_types.keySet();
        return transfers.toArray(new Transfer[transfers.size()]);
    }

    /**
     * Get the statically defined collection of copy types that we support.
     */
    public static Transfer[] getSupportedCopyTypes()
    {
        return new Transfer[] {
            WEB_PAGE_TRANSFER,
            TRANSACTION_TRANSFER,
            URL_TRANSFER,
            URLS_TRANSFER,
        };
    }

    /**
     * Copies arrays element by element, recursing into each entry. iCloneable objects are
     * deep-cloned and transactions go through HttpTransactionFactory. Anything else, such as URL
     * strings, and any object whose clone fails is returned as is.
     */
    private static Object attemptClone(Object source)
    {
        try {
            if (source instanceof Object[]) {
                Object[] copy = ((Object[])source).clone();
                for (int i = 0; i < copy.length; i++)
                    copy[i] = attemptClone(copy[i]);

                return copy;
            }

            // iCloneable objects get a deep clone.
            if (source instanceof iCloneable)
                return ((iCloneable)source).deepClone();

            if (source instanceof HttpTransaction)
                return HttpTransactionFactory.cloneTransaction((HttpTransaction)source);
        } catch (CloneNotSupportedException cnse) {
            Debug.log.out("TestcaseElementTransferHandler - unable to clone object: " + source, cnse);
        }

        return source;
    }

    /**
     * Stage the current set of selected objects as a copy item in the given clipboard.
     * A deep clone will be made of all root nodes of the selection if the cloning flag is set.
     * @param clipboard
     * @param clone
     */
    public void copy(Clipboard clipboard, boolean clone)
    {
        // Values and types are paired by index, since Clipboard.setContents takes two arrays of
        // equal length.
        int size = _available_transfer_types.size();

        Object[] values = new Object[size];
        Transfer[] types = new Transfer[size];

        int index = 0;
        for (Map.Entry<Transfer, Object> me: _available_transfer_types.entrySet()) {
            types[index] = me.getKey();

            // Prevent operations such as copy and past from using a shared selection object.
            Object value = me.getValue();
            if (clone)
                value = attemptClone(value);

            values[index] = value;

            ++index;
        }

        // Each map entry fills exactly one slot, so a mismatch means the map changed while it was
        // being read.
        if (index != size)
            throw new ConcurrentModificationException();

        clipboard.setContents(values, types);
    }

    /**
     * Transfer data that is neither a page nor a transaction transfer maps to Object.class.
     */
    public static Class<?> lookupChildType(TransferData txdata)
    {
        if (WEB_PAGE_TRANSFER.isSupportedType(txdata))
            return WebPage.class;

        if (TRANSACTION_TRANSFER.isSupportedType(txdata))
            return HttpTransaction.class;

        return Object.class;
    }

    public static String getElementTypeLabel(Class<?> tcelementtype)
    {
        if (tcelementtype == HTTPTestCase.class)
            return TextFactory.getText("Testcase");
        if (tcelementtype == WebPage.class)
            return TextFactory.getText("Web_Page(s)");
        if (tcelementtype == HttpTransaction.class)
            return TextFactory.getText("Transaction(s)");
        return TextFactory.getText("Elements");
    }

    /**
     * Transfer types available for the current selection, in insertion order, mapped to
     * the values to be placed on the clipboard.
     */
    private final HashMap<Transfer, Object> _available_transfer_types = new LinkedHashMap<Transfer, Object>();

    public static final ObjectTransfer WEB_PAGE_TRANSFER = new ObjectTransfer(WebPage[].class);
    public static final ObjectTransfer TRANSACTION_TRANSFER = new ObjectTransfer(HttpTransaction[].class);
    /**
     * URL_TRANSFER receives only a lone URL from getUrl, while URLS_TRANSFER receives one or more
     * URLs as newline-separated text.
     */
    private static final Transfer URL_TRANSFER = URLTransfer.getInstance();
    private static final Transfer URLS_TRANSFER = TextTransfer.getInstance();
}
