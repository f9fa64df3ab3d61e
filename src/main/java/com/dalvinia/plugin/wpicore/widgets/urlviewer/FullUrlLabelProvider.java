/*
 * Produces the full URL text and the secure image for both transactions and web pages by first
 * resolving each element to a transaction. The cell-based update and the plain ILabelProvider
 * getters share the same private helpers, so tree cells and simple label uses show identical
 * output.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider which to help provide the full url string including the http/s as well as an icon indicating secure urls
 */
public class FullUrlLabelProvider extends CellLabelProvider implements ILabelProvider {
    @Override
    public void update(ViewerCell cell) {
        HttpTransaction txn = getTransaction(cell.getElement());
        // Elements that cannot be resolved leave the cell untouched, so it keeps whatever text and
        // image it already had.
        if (txn == null)
            return;

        //could try do some caching here
        cell.setText(getText(txn));
        cell.setImage(getImage(txn));
    }

    @Override
    public Image getImage(Object element) {
        HttpTransaction txn = getTransaction(element);
        if (txn == null)
            return null;

        return getImage(txn);
    }

    private Image getImage(HttpTransaction txn) {
        // Insecure transactions get no image at all, so only secure rows carry an icon.
        if (txn.isSecure())
            return WPImageCache.getInstance().getImage("secure.gif");
        else
            return null;
    }

    @Override
    public String getText(Object element) {
        HttpTransaction txn = getTransaction(element);
        if (txn == null)
            return null;

        return getText(txn);
    }

    private String getText(HttpTransaction txn) {
        return txn.getRequest().getFullURL(txn.isSecure());
    }

    /**
     * A WebPage maps to its page transaction and a transaction maps to itself. Anything else maps
     * to null, which every caller treats as "show nothing".
     */
    private HttpTransaction getTransaction(Object element) {
        if (element instanceof WebPage) {
            return ((WebPage)element).getPageTransaction();
        } else if (element instanceof HttpTransaction) {
            return (HttpTransaction)element;
        } else {
            return null;
        }
    }
}
