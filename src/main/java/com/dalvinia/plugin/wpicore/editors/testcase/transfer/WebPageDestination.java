/*
 * Places HTTP transactions into a web page, either where CompositeDestination puts them by default
 * or next to a given marker transaction.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * Destination that inserts transactions into a web page
 */
class WebPageDestination extends CompositeDestination {

    /**
     * @param page
     * @param marker
     * @param after_marker
     */
    public WebPageDestination(WebPage page, HttpTransaction marker, boolean after_marker) {
        super(page, HttpTransaction.class, null, after_marker);
        _marker = marker;
    }

    public WebPageDestination(WebPage page) {
        super(page, HttpTransaction.class);
        _marker = null;
    }

    /**
     * The marker's index among the page's transactions is looked up on every call, plus one when
     * inserting after it. For example, a marker at index 2 gives 3 with after_marker set and 2
     * without. A marker that is missing from the page throws NoSuchElementException.
     */
    protected int getStartingIndex() {
        if (_marker != null) {
            List<HttpTransaction> all_txns = ((WebPage) _container).getTransactions(false);
            int index = all_txns.indexOf(_marker);
            if (index < 0)
                throw new NoSuchElementException("page does not contain marker transaction");
            if (_after_marker)
                index++;
            return index;
        } else
            return super.getStartingIndex();
    }

    /**
     * Only insertion next to a marker asks for the sequential view.
     */
    public boolean isSequentialViewRecommended() {
        return _marker != null ? true : false;
    }

    private final HttpTransaction _marker;
}
