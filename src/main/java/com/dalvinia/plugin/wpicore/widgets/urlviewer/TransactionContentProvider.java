package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.threads.UILockableObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jface.viewers.AbstractTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/** BaseTestcaseElementContentProvider implementation that maps WebPage types to its transactions */

public
class TransactionContentProvider
        extends BaseTestcaseElementContentProvider
        implements IStructuredContentProvider, TypedContentProvider
{
    /** returns the transactions for all the pages and flat transactions of the specified recording */
    public Object[] getElements(Object inputElement)
    { ArrayList<HttpTransaction> results = new ArrayList<HttpTransaction>();
      // Starts with trylock true so the outermost lockable element holds its lock for its whole
      // subtree.
      flatten(inputElement, results, true);
      return results.toArray(); }

    /** populates results with all transaction objects contained within element, descending into wrappers,
     * collections and composites.
     *
     * @param trylock true to acquire the lockable object's lock before processing it, false otherwise */
    private static
    void flatten(Object element, ArrayList<HttpTransaction> results, boolean trylock)
    { for (;;)
      {
        // Unwraps chained wrappers first, so a wrapper around a collection or composite is walked
        // as well.
        if (element instanceof CompositeWrapper)
            element = ((CompositeWrapper) element).getWrappedObject();
        else
            break;
      }

      // The recursive call passes false so the same element is not locked twice; its children lock
      // themselves, so locks nest parent before child. A null lock means no locking.
      if ( trylock && element instanceof UILockableObject )
      { Object lock = ((UILockableObject) element).getModificationLock();
        if ( lock!=null )
        { synchronized (lock)
          { flatten(element, results, false); }
          return; } }

      if ( element instanceof Collection )
      { Collection<?> col = (Collection<?>) element;
        // Results keep traversal order; anything that is not a transaction, collection, composite
        // or wrapper is dropped.
        results.ensureCapacity(col.size());
        for (Object o : col)
        { flatten(o, results, true); }
        return; }

      if ( element instanceof iComposite )
      { iComposite comp = (iComposite) element;
        results.ensureCapacity(comp.getCompositeSize());
        for (Enumeration<?> children = comp.getChildren(); children.hasMoreElements();)
        { flatten(children.nextElement(), results, true); }
        return; }

      if ( element instanceof HttpTransaction )
          results.add((HttpTransaction) element);
    }

    /** schedules adding the transactions of the specified page or wrapped transaction to a table viewer; other
     * viewers are refreshed. returns true only for elements that are neither pages nor wrappers */
    protected boolean introduceElement(iComposite parent, iComposite element, Integer index_hint)
    { ViewerAssociation viewer = getCurrentAssociation();
      if ( viewer==null )
          return false;
      // Viewers other than tables get a plain scheduled update instead of incremental adds.
      if ( !(viewer._viewer instanceof AbstractTableViewer) )
      { new ViewerUpdate(viewer).schedule(); return false; }

      if ( element instanceof WebPage )
      { WebPage wp = (WebPage) element;
        List<HttpTransaction> txnlist = wp.getTransactions();
        // Copied to an array now, so the scheduled add uses the transactions present at this call
        // even if the page changes before it runs.
        final HttpTransaction[] txns = txnlist.toArray(new HttpTransaction[txnlist.size()]);
        new ViewerUpdate(viewer)
        { public void update(Viewer viewer)
          {
              ((AbstractTableViewer) viewer).add(txns);
          }
        }.schedule();
        return false; }
      // A wrapped non-transaction schedules nothing but still returns false.
      if ( element instanceof CompositeWrapper )
      { Object child = unwrap((CompositeWrapper) element);
        if ( child instanceof HttpTransaction )
        { final HttpTransaction txn = (HttpTransaction) child;
          new ViewerUpdate(viewer)
          { public void update(Viewer viewer)
            {
                ((AbstractTableViewer) viewer).add(txn);
            }
          }.schedule(); }
        return false; }
      return true; }

    /** schedules removing the transactions of the specified page or wrapped transaction from a table viewer; other
     * viewers are refreshed. returns true only for elements that are neither pages nor wrappers */
    protected boolean discardElement(iComposite parent, iComposite element, Integer index)
    { ViewerAssociation viewer = getCurrentAssociation();
      if ( viewer==null )
          return false;
      // Viewers other than tables get a plain scheduled update instead of incremental removes.
      if ( !(viewer._viewer instanceof AbstractTableViewer) )
      { new ViewerUpdate(viewer).schedule();
          return false; }
      if ( element instanceof WebPage )
      { WebPage wp = (WebPage) element;
        List<HttpTransaction> txnlist = wp.getTransactions();
        // Copied to an array now, so the scheduled removal uses the transactions present at this
        // call.
        final HttpTransaction[] txns = txnlist.toArray(new HttpTransaction[txnlist.size()]);
        new ViewerUpdate(viewer)
        { public void update(Viewer viewer)
          { ((AbstractTableViewer) viewer).remove(txns); }
        }.schedule();
        return false; }
      if ( element instanceof CompositeWrapper )
      { Object child = unwrap((CompositeWrapper) element);
        if ( child instanceof HttpTransaction )
        { final HttpTransaction txn = (HttpTransaction) child;
          new ViewerUpdate(viewer)
          { public void update(Viewer viewer)
            {
                ((AbstractTableViewer) viewer).remove(txn);
            }
          }.schedule(); }
        return false; }
      return true; }

    public ClassSet<?> getElementTypes()
    { return TYPES; }

    /**
     * Only HttpTransaction is reported, matching the elements getElements returns.
     */
    private static final ClassSet<HttpTransaction> TYPES = ClassSet.just(HttpTransaction.class);
}
