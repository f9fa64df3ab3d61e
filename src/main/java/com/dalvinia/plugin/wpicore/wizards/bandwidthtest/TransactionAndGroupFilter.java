/*
 * Adapts a TransactionFilter to a JFace viewer: HTTP transactions are tested with
 * select(HttpTransaction), and any other element, such as a group, always passes.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

abstract class TransactionAndGroupFilter extends ViewerFilter implements TransactionFilter {
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        if (element instanceof HttpTransaction) {
            return select((HttpTransaction)element);
        }
        return true;
    }
}
