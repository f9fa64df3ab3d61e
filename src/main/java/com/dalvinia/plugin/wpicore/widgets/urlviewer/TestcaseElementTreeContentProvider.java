package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.TestcaseFactory;
import com.webperfcenter.trainer.model.TestcaseFactoryListener;
import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.dalvinia.jface.viewers.TreeContentChangeListener;
import com.dalvinia.jface.viewers.TreeContentChangeProvider;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.CollectionUtils;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.UILockableObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider for testcase elements
 */
public class TestcaseElementTreeContentProvider extends BaseTestcaseElementContentProvider implements ITreeContentProvider, TypedContentProvider, TreeContentChangeProvider {
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    @Override
    public Object[] getChildren(Object parent)
    {
        // The returned children are cached per parent. A null result drops the parent's record,
        // and incremental updates then treat it as never displayed.
        Object[] children = getChildrenImpl(parent, true);
        rememberChildrenInUi(parent, children);
        return children;
    }

    /** Does the bulk of the work for getChildren, but handled separately so that it can be called recursively ie. for composite trees */
    private Object[] getChildrenImpl(Object parent, boolean trylock) {
        // Special check to see if we need to go deeper nested
        if (trylock && (parent instanceof UILockableObject)) {
            // The whole lookup runs while holding the element's modification lock. The recursion
            // passes trylock false so the lock is taken only once and the lookup then continues
            // normally.
            Object lock = ((UILockableObject) parent).getModificationLock();
            if (lock != null) {
                synchronized (lock) {
                    return getChildrenImpl(parent, false);
                }
            }
        }
        
        if (parent instanceof Collection<?>)
            return ((Collection<?>) parent).toArray();
        // The array is cloned so the viewer never holds or changes the caller's array.
        if (parent instanceof Object[])
            return ((Object[]) parent).clone();
        if (parent instanceof iComposite)
        {
            iComposite comp = (iComposite) parent;
            Object[] children = new Object[comp.getCompositeSize()];
            // Each child is unwrapped so the viewer sees the same objects that unwrap gives to
            // introduceElement and getParent.
            for (int idx = children.length - 1; idx >= 0; idx--)
                children[idx] = unwrap(comp.childAt(idx));
            // A page whose only child has no children of its own is shown as a leaf. hasChildren
            // applies the same rule to WebPage, so the two must stay in step.
            if (_hide_lonely_transactions && (parent instanceof WebPage) && (children.length == 1)) {
                if (!hasChildren(children[0]))
                    return null;
            }
            return children;
        }
        if (_show_can_transactions && (parent instanceof HttpTransaction)) {
            List<HttpTransaction> txns = ((HttpTransaction) parent).getInterceptedTransactions();
            if (txns != null)
                return txns.toArray();
        }

        return null;
    }
    
    /* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.widgets.urlviewer.BaseTestcaseElementContentProvider#hasChildren(java.lang.Object)
	 */
	@Override
	public boolean hasChildren(Object element)
	{
	    return hasChildren(element, true);
	}

    private boolean hasChildren(Object element, boolean trylock)
    {
        // Nested CompositeWrappers are unwrapped before any other test, so the lock and type
        // checks always see the wrapped object.
        while (true) {
            // Unwrap composites
            if (element instanceof CompositeWrapper) {
                element = ((CompositeWrapper) element).getWrappedObject();
                continue;
            }
            
            // Special check to see if we need to go deeper nested
            if (trylock && (element instanceof UILockableObject)) {
                Object lock = ((UILockableObject) element).getModificationLock();
                if (lock != null) {
                    synchronized (lock) {
                        return hasChildren(element, false);
                    }
                }
            }
            
            // Responsible for determining if node has children
            if (element instanceof HttpTransaction) {
                if (_show_can_transactions && (((HttpTransaction) element).getInterceptedTransactions() != null))
                    return true;
                return false;
            }
            if (element instanceof Collection<?>)
                return !((Collection<?>) element).isEmpty();
            if (element instanceof Object[])
                return ((Object[]) element).length > 0;
            // This is tested before the iComposite branch so the lonely-transaction rule decides
            // for pages. Otherwise a page with one hidden transaction would report a child that
            // getChildren never returns.
            if (element instanceof WebPage) {
                List<HttpTransaction> txns = ((WebPage) element).getTransactions();
                switch (txns.size()) {
                    case 0: return false;
                    // With exactly one transaction, the page has visible children only if that
                    // transaction is not hidden as lonely.
                    case 1: return !willHideLonelyTransaction(txns.get(0));
                    default: return true;
                }
            }
            if (element instanceof iComposite)
                return ((iComposite) element).getCompositeSize() > 0;

            // Doesn't have children afaik
            return false;
        }
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    @Override
    public Object[] getElements(Object inputElement)
    {
        Object[] children = getChildren(inputElement);
        // Pending transactions are appended only at the top level, and only when the input itself
        // has children. The children cached by getChildren do not include them.
        if ((children != null) && (!_pending_transactions.isEmpty()))
            children = ArrayUtils.join(children, _pending_transactions.values().toArray());
        return children;
    }
    
    /** The current known children of a UI element, combined as a set for content update efficiency */
    private final Map<Object, Set<Object>> _cached_ui_elements = Collections.synchronizedMap(new WeakHashMap<Object, Set<Object>>());

    
    /** Remember the current known children of a node, for most efficient display updates */
    private void rememberChildrenInUi(Object parent, Object[] children) {
        synchronized (_cached_ui_elements) {
            if (children == null) {
                _cached_ui_elements.remove(parent);
                return;
            }
            
            Set<Object> elements = _cached_ui_elements.get(parent);
            if (elements == null) {
                // A LinkedHashSet keeps display order and collapses duplicate children into one
                // entry.
                elements = new LinkedHashSet<Object>(Arrays.asList(children));
                _cached_ui_elements.put(parent, elements);
            } else {
                elements.clear();
                Collections.addAll(elements, children);
            }
        }
    }
    
    
    enum IncrementalUiUpdateResult {
        /**
         *  No information regarding this node is being displayed in the GUI, refresh the entire object, and start serving real-time updates
         */
        NO_REFRESH_RECORD,
        /**
         *  The node has indeed changed and should be refreshed, but may apply in limited fashion (child addition / removal) 
         */
        READY_FOR_INCREMENTAL_UPDATE,
        /**
         *  No actual content in the UI needs updating because the minimal relevant children of this node are not being displayed in the UI 
         */
        UI_UP_TO_DATE,
        /**
         *  Multiple children needing updating (or explicitly provided group), so the entire node needs to be refreshed
         */
        UI_PARTIALLY_UPDATED;
    }
    
    IncrementalUiUpdateResult queryElementEventNeedsUiUpdate(Object parent, Object[] children, boolean will_contain, boolean doit) {
        EnumSet<IncrementalUiUpdateResult> results = EnumSet.noneOf(IncrementalUiUpdateResult.class);
        for (Object child : children)
            results.add(queryElementEventNeedsUiUpdate(parent, child, will_contain, doit));
        
        // The per-child results are collapsed into one. No children gives UI_UP_TO_DATE, and
        // identical results give that shared value. Mixed results, for example one new child and
        // one already known, give UI_PARTIALLY_UPDATED.
        switch (results.size()) {
            case 0: return IncrementalUiUpdateResult.UI_UP_TO_DATE;
            case 1: return CollectionUtils.first(results);
        }

        return IncrementalUiUpdateResult.UI_PARTIALLY_UPDATED;
    }
    
    /**
     *  Determine if a particular UI tree event needs to be forwarded to the UI (ie. is there minimal display information that will change)
     * 
     * @param doit  Whether the cached known children should be updated as well (this can be used both to update
     *              the cache properly for those operations that are about to be performed, and to properly determine when
     *              to activate the incremental update code)
     **/
    IncrementalUiUpdateResult queryElementEventNeedsUiUpdate(Object parent, Object child, boolean will_contain, boolean doit) {
        synchronized (_cached_ui_elements) {
            Set<Object> knownchildren = _cached_ui_elements.get(parent);
            // The parent's children were never handed out by getChildren, so nothing about it is
            // cached. Callers treat this as different from UI_UP_TO_DATE and still schedule an
            // update.
            if (knownchildren == null)
                return IncrementalUiUpdateResult.NO_REFRESH_RECORD;
            
            boolean can_incremental;
            if (!doit) {
                // Without doit this is only a query: an update is needed when the child's cached
                // membership differs from the wanted one. For example, adding a child not yet
                // known gives false ^ true = true, and adding one already known gives true ^ true
                // = false.
                can_incremental = (knownchildren.contains(child) ^ will_contain);
            } else if (will_contain) {
                // With doit, the return value of Set.add or Set.remove does two jobs: it says
                // whether the display must change, and it records the change in the cache.
                can_incremental = knownchildren.add(child);
            } else {
                can_incremental = knownchildren.remove(child);
            }
            return (can_incremental ? IncrementalUiUpdateResult.READY_FOR_INCREMENTAL_UPDATE : IncrementalUiUpdateResult.UI_UP_TO_DATE);
        }
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    @Override
    public Object getParent(Object element)
    {
        // This searches depth-first from the input, so its cost grows with the size of the tree.
        return getParent(getInput(), element, true);
    }
    
    /**
     * This returns the first container found, which for a Collection or array is that container
     * itself. Each nested level retakes its own modification lock.
     */
    private static Object getParent(Object head, Object element, boolean trylock) {
        // Detect if a nested lock exists deeper, and if so use it.
        if (trylock && (head instanceof UILockableObject)) {
            Object lock = ((UILockableObject) head).getModificationLock();
            if (lock != null) {
                synchronized (lock) {
                    return getParent(head, element, false);
                }
            }
        }
            
        // Now actually find the parent.
        if (head instanceof Collection<?>) {
            Collection<?> col = (Collection<?>) head;
            
            // Check for direct descendant
            if (col.contains(element))
                return head;
            
            // Search nested items of an object
            for (Object child : col) {
                Object found = getParent(child, element, true);
                if (found != null)
                    return found;
            }
            return null;
        }
        
        if (head instanceof Object[]) {
            Object[] arr = (Object[]) head;
            
            // Check for direct descendant
            if (ArrayUtils.indexOf(arr, element) >= 0)
                return head;
            
            // Search nested items of an object
            for (Object child : arr) {
                Object found = getParent(child, element, true);
                if (found != null)
                    return found;
            }
            return null;
        }
        
        if (head instanceof iComposite) {
            iComposite comp = (iComposite) head;
            
            // Check for direct descendant
            if ((element instanceof iComposite) && (comp.indexOf((iComposite) element) >= 0))
                return head;
            
            // Search nested items of an object
            Enumeration<? extends iComposite> children = comp.getChildren();
            while (children.hasMoreElements()) {
                Object child = unwrap(children.nextElement());
                if (child == element)
                    return head;
                Object found = getParent(child, element, true);
                if (found != null)
                    return found;
            }
            return null;
        }
        
        return null;
    }
    
    private boolean willHideLonelyTransaction(HttpTransaction txn) {
        // A transaction counts as lonely-hidden only when hiding is on and it has no children of
        // its own.
        if (_hide_lonely_transactions && !hasChildren(txn))
            return true;
        return false;
    }
    
    /**
     *  If multiple transactions are being added and the first one will cause a page to go from 1 transaction to 2, we
     *  may need to refresh the entire list instead of adding the second transaction or else the display is inconsistent
     *  (since the hideLonelyTransactions option can cause a page to have no display even though it has > 0 transactions).
     * 
     * @param parent     Parent node being updated
     * @param newtxn     Transaction being added to a page
     * @param index_hint Optional index of the transaction being added (looked up in the page if omitted)
     * 
     * @return Array of all children of the page if the page will go from displaying 1 child to displaying 2, otherwise null
     */
    private Object[] getOverrideAddAndRevealAllChildren(iComposite parent, Object newtxn, Integer index_hint) {
        // This only matters when hiding is on and the page has just reached exactly two
        // transactions. The new one must sit at index 0 or 1, and the other sits at 1 - index. For
        // example, new at 1 means the existing one is at 0.
        if (!_hide_lonely_transactions)
            return null;
        if (!(parent instanceof WebPage))
            return null;
        
        WebPage page = (WebPage) parent;
        synchronized (page.getModificationLock()) {
            List<HttpTransaction> txns = page.getTransactions();
            if (txns.size() != 2)
                return null;
            
            int index;
            if (index_hint != null)
                index = index_hint;
            else
                index = txns.indexOf(newtxn);
            // The index must be 0 or 1 for txns.get(1 - index) to be valid. An indexOf result of
            // -1 means the transaction is not in the page.
            if (!Utils.checkBoundries(0, index, 1)) {
                Debug.log.out("TestcaseElementTreeContentProvider - received notification of new transaction that does not exist");
                return null;
            }
            
            HttpTransaction existing_txn = txns.get(1 - index);
            // If the existing transaction was hidden, the page showed no children, so both
            // transactions must be added, not only the new one.
            if (willHideLonelyTransaction(existing_txn))
                return txns.toArray();
            
            return null;
        }
    }
    

    protected boolean introduceElement(final iComposite parent, iComposite element, final Integer index_hint) {
        BaseTestcaseElementContentProvider.ViewerAssociation curviewer = getCurrentAssociation();
        if (curviewer == null)
            return false;
        
        if ((parent != null) && (curviewer._viewer instanceof AbstractTreeViewer)) {
            final Object child = unwrap(element);

            // Determine if we need to force a complete refresh, or allow incremental updates
            final Object[] add_all_children = getOverrideAddAndRevealAllChildren(parent, child, index_hint);
            final IncrementalUiUpdateResult needupdate;
            if (add_all_children != null) {
                needupdate = queryElementEventNeedsUiUpdate(parent, add_all_children, true, false);
            } else {
                needupdate = queryElementEventNeedsUiUpdate(parent, child, true, false);
            }
            
            // Incremental refresh or just do nothing
            if (needupdate != IncrementalUiUpdateResult.UI_UP_TO_DATE) {
                new ViewerUpdate(curviewer) {
                    @Override
                    public void update(Viewer viewer) {
                        AbstractTreeViewer treeviewer = ((AbstractTreeViewer) viewer);
                        if (add_all_children != null) {
                            // Here doit is true and the cache is updated. UI_PARTIALLY_UPDATED
                            // means some children were known and some were not, so the whole page
                            // is refreshed. NO_REFRESH_RECORD and READY_FOR_INCREMENTAL_UPDATE
                            // both add every child.
                            switch (queryElementEventNeedsUiUpdate(parent, add_all_children, true, true)) {
                                case UI_UP_TO_DATE:
                                    break;
                                case UI_PARTIALLY_UPDATED:
                                    treeviewer.refresh(parent);
                                    break;
                                default:
                                    treeviewer.add(parent, add_all_children);
                                    break;
                            }
                        } else {
                            if (queryElementEventNeedsUiUpdate(parent, child, true, true) != IncrementalUiUpdateResult.UI_UP_TO_DATE) {
                                // The hint places the child at its model position. Without it the
                                // viewer picks the position.
                                if (index_hint != null)
                                    treeviewer.insert(parent, child, index_hint);
                                else
                                    treeviewer.add(parent, child);
                            }
                        }

                        // Update the title if the PARENT page information has changed
                        if (parent instanceof WebPage) {
                            WebPage page = (WebPage) parent;
                            boolean need_title_update;
                            synchronized (page.getModificationLock()) {
                                need_title_update = (page.getPageTransaction() == child);
                            }
                            if (need_title_update)
                                treeviewer.update(parent, new String[] {"Title"});
                        }
                        
                        // Notify listeners
                        for (TreeContentChangeListener listener : _listeners)
                            listener.treeNodeAdded(treeviewer, TestcaseElementTreeContentProvider.this, parent, child);
                    }
                }.schedule();
            }
        } else {
            // A viewer that is not a tree, or an element with no parent, gets a full refresh.
            new ViewerUpdate(curviewer).schedule();
        }
        // This always returns false.
        return false;
    }
    

    protected boolean discardElement(iComposite parent, iComposite element, Integer index) {
        ViewerAssociation viewer = getCurrentAssociation();
        if (viewer == null)
            return false;
        if (!(viewer._viewer instanceof AbstractTreeViewer)) {
            new ViewerUpdate(viewer).schedule();
            return false;
        }
        final Object child = unwrap(element);
        
        // Handle the case of the last transaction of a page being removed
        Object extra_removal = null;
        // When the page holds a single transaction that the lonely rule hides, that transaction is
        // also removed from the viewer, so a hidden child is not left displayed.
        if (_hide_lonely_transactions && (parent instanceof WebPage)) {
            WebPage page = (WebPage) parent;
            synchronized (page.getModificationLock()) {
                List<HttpTransaction> txns = page.getTransactions();
                if (txns.size() == 1) {
                    HttpTransaction lasttxn = txns.get(0);
                    if (willHideLonelyTransaction(lasttxn))
                        extra_removal = lasttxn;
                }
            }
        }

        // Bulk removals
        if (queryElementEventNeedsUiUpdate(parent, child, false, true) != IncrementalUiUpdateResult.UI_UP_TO_DATE) {
            // All removals share one pending updater. Only the call that creates it schedules it,
            // and later calls just add to its sets until it runs.
            synchronized (_update_scheduling_lock) {
                boolean schedule_new = (_removal_updater == null);
                if (schedule_new)
                    _removal_updater = new BulkRemovalUpdater(viewer);
                _removal_updater.scheduleRemoval(parent, child);
                if (extra_removal != null)
                    _removal_updater.scheduleRemoval(parent, extra_removal);
                if (schedule_new)
                    _removal_updater.schedule();
            }
        }
        return false;
    }
    
    /**
     * Lock and pending bulk removal updater used for synchronizing updates
     */
    final Object _update_scheduling_lock = new Object();
    BulkRemovalUpdater _removal_updater;
    
    private class BulkRemovalUpdater extends ViewerUpdate {
        public BulkRemovalUpdater(ViewerAssociation viewer) {
            super(viewer);
        }
        
        public void scheduleRemoval(Object parent, Object child) {
            _to_remove.add(child);
            // A removed element is dropped from the title-update set so it is not updated after
            // removal. Only a WebPage parent needs its title refreshed.
            _to_update.remove(child);
            if (parent instanceof WebPage)
                _to_update.add(parent);
        }
        
        @Override
        public void update(Viewer viewer) {
            // The field is cleared under the lock before the sets are read. Removals arriving
            // after this point go to a new updater, and nothing else still holds this one's sets.
            synchronized (_update_scheduling_lock) {
                _removal_updater = null;
            }

            AbstractTreeViewer treeviewer = (AbstractTreeViewer) viewer;
            treeviewer.remove(_to_remove.toArray());
            if (!_to_update.isEmpty())
                treeviewer.update(_to_update.toArray(), new String[] {"Title"});
        }
        
        private final Set<Object> _to_remove = new HashSet<Object>();
        private final Set<Object> _to_update = new HashSet<Object>();
    }
    

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    @Override
    public void dispose()
    {
        super.dispose();
        // Turning pending transactions off detaches from any factory and clears shown pending
        // elements.
        setShowPendingTransactions(false);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        super.inputChanged(viewer, oldInput, newInput);
        // Records kept for the old input do not apply to the new one.
        resetPendingTransactionHandler();
        _cached_ui_elements.clear();
    }

    /** The class set of concrete classes that this ITreeContentProvider tool can handle */
    private static final ClassSet<Object> TYPES = new ClassSet<Object>();
    
    static {
        // These are the types getChildren and hasChildren handle. WebPage is covered by the
        // iComposite branch.
        TYPES.add(Collection.class);
        TYPES.add(Object[].class);
        TYPES.add(iComposite.class);
        TYPES.add(HttpTransaction.class);
    }

    /* (non-Javadoc)
     * @see com.dalvinia.jface.viewers.TypedContentProvider#getElementTypes()
     */
    public ClassSet<?> getElementTypes()
    {
        return TYPES;
    }
    
    
    /**
     * The listener array is replaced, never changed in place, so notification loops over a stable
     * copy.
     */
    TreeContentChangeListener[] _listeners = new TreeContentChangeListener[0];
    /* (non-Javadoc)
     * @see com.dalvinia.jface.viewers.TreeContentChangeProvider#addTreeElementListener(com.dalvinia.jface.viewers.TreeContentChangeListener)
     */
    public void addTreeElementListener(TreeContentChangeListener listener)
    {
        Assert.isNotNull(listener);
        _listeners = ArrayUtils.addTo(_listeners, listener);
    }


    /* (non-Javadoc)
     * @see com.dalvinia.jface.viewers.TreeContentChangeProvider#removeTreeElementListener(com.dalvinia.jface.viewers.TreeContentChangeListener)
     */
    public void removeTreeElementListener(TreeContentChangeListener listener)
    {
        _listeners = ArrayUtils.removeFrom(_listeners, listener);
    }


    /**
     *  Determines whether the provider shows can transactions nested under the proper HTTP
     * transactions (and nested under these others too presumably)
     */
    private boolean _show_can_transactions = false;
    /**
     *  Whether to hide "lonely" transactions, that are the one and only transaction in a page
     */
    private boolean _hide_lonely_transactions = false;
    
    /**
     * Show pending txns (slower) or not (default)
     */
    private boolean _show_pending_transactions = false;
    
    /**
     * Different transaction sources will require that the provider register as a listener
     * of a particular transaction listening mechanism.  null means no mechanism is in use. 
     */
    private TestcaseFactory _attached_factory = null;
    /**
     * Different transaction sources will require that the provider register as a listener
     * of a particular transaction listening mechanism.  null means no mechanism is in use. 
     */
    private TransactionListener _current_transaction_listener = null;

    /**
     * The map stays immutable and empty until a factory is attached. It is then replaced by a
     * synchronized ordered map.
     */
    Map<HttpTransaction, PendingTransactionElement> _pending_transactions = Collections.emptyMap();
    
    /**
     * Whether the plugin shows can transactions or not (default not)
     * @param showcan true to turn on showing of can transactions, false otherwise
     */
    public void setShowCanTransactions(boolean showcan)
    {
        _show_can_transactions = showcan;
    }
    
    /**
     * What is the current setting for showing can transactions
     * @return true if plugin currently shows can transactions, false otherwise
     */
    public boolean getShowingCanTransactions()
    {
        return _show_can_transactions;
    }
    
    /**
     * Whether the plugin shows lonely transactions or not (default shows them)
     * @param hide if true, lonely transactions will be hidden, otherwise shown
     */
    public void setHideLonelyTransactions(boolean hide)
    {
        _hide_lonely_transactions = hide;
    }
    
    /**
     * What is the current setting for hiding lonely transactions
     * @return true if plugin currently hides lonely transactions, false otherwise
     */
    public boolean getHidingLonelyTransactions()
    {
        return _hide_lonely_transactions;
    }
    
    /**
     * Set whether to show pending transactions as real children of the web pages that are displayed (default false)
     */
    public void setShowPendingTransactions(boolean showpending) {
        _show_pending_transactions = showpending;
        // The factory choice is made again at once, so the setting takes effect immediately.
        resetPendingTransactionHandler();
    }
    
    /**
     * What is the current setting for showing pending transactions
     * @return true if pending transactions are shown, false otherwise
     */
    public boolean getShowPendingTransactions() {
        return _show_pending_transactions;
    }
    
    /**
     *  Called when GUI is disposed or when inputChanged occurs to remove any pending transactions that have
     * not finished yet.
     */
    void resetPendingTransactionHandler() {
        // Shutdown a transaction-event mechanism
        if (_attached_factory != null) {
            if (_current_transaction_listener != null)
                _attached_factory.removeTransactionListener(_current_transaction_listener);
            _attached_factory.removeFactoryListener(_testcase_completion_listener);
        }
        _attached_factory = null;
        _current_transaction_listener = null;
        
        // Remove pending transactions from the map being displayed
        if (!_pending_transactions.isEmpty()) {
            PendingTransactionElement[] remnants;
            // Pending elements are copied and cleared under the map lock. They are then disposed
            // and removed from the viewer outside it.
            synchronized (_pending_transactions) {
                int remain = _pending_transactions.size();
                Debug.log.out("TestcaseElementTreeContentProvider.resetPendingTransactionHandler - reset with " + remain + " in the transaction map");
                remnants = _pending_transactions.values().toArray(new PendingTransactionElement[remain]);
                _pending_transactions.clear();
            }
            try {
                for (PendingTransactionElement pte : remnants)
                    pte.dispose();
                ViewerAssociation va = getCurrentAssociation();
                if ((va != null) && (va._viewer instanceof AbstractTreeViewer))
                    ((AbstractTreeViewer) va._viewer).remove((Object[]) remnants);
            } catch (RuntimeException re) {
                Debug.log.out("TestcaseElementTreeContentProvider.resetPendingTransactionHandler - error clearing pending transaction remnants", re);
            }
        }

        // Add a listener to the new transaction mechanism that will inform the view of all current transactions as well
        _pending_transactions = Collections.emptyMap();
        _attached_factory = selectNewFactory();
        if (_attached_factory == null)
            return;
        _pending_transactions = Collections.synchronizedMap(new LinkedHashMap<HttpTransaction, PendingTransactionElement>());
        _current_transaction_listener = new TransactionListener() {
            // This holds one open batch at a time and is guarded by _update_scheduling_lock. A new
            // batch is scheduled only by the event that creates it.
            PendingTransactionUpdater _active_updater;
            /** The pending map that this listener's batches belong to */
            final Map<HttpTransaction, PendingTransactionElement> _owned_pending = _pending_transactions;
            
            public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
            {
                // Not relevant
            }
            
            public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.webperfcenter.util.Error error) {
                if (DEBUG_PENDING_TRANSACTIONS)
                    Debug.log.out("TestcaseElementTreeContentProvider.transactionFailure: " + txn.getRequest().getFullURL(txn.isSecure()));
                removePendingTransaction(txn);
            }

            public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
            {
                // Not relevant
            }

            public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
                if (DEBUG_PENDING_TRANSACTIONS)
                    Debug.log.out("TestcaseElementTreeContentProvider.responseCompleted: " + txn.getRequest().getFullURL(txn.isSecure()));
                removePendingTransaction(txn);
            }

            public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
                // Only track transactions handled by a server connection
                if (!(handler instanceof ServerConnectionHandler))
                    return;

                if (DEBUG_PENDING_TRANSACTIONS)
                    Debug.log.out("TestcaseElementTreeContentProvider.requestStarted: " + txn.getRequest().getFullURL(txn.isSecure()));
                
                ViewerAssociation association = getCurrentAssociation();
                if (association == null)
                    return;
                synchronized (_update_scheduling_lock) {
                    boolean schedulenew = (_active_updater == null);
                    if (schedulenew)
                        _active_updater = new PendingTransactionUpdater(association);
                    _active_updater.add(txn, (ServerConnectionHandler) handler);
                    if (schedulenew)
                        _active_updater.schedule();
                }
            }
            
            public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
            {
                // Not relevant
            }
            
            private void removePendingTransaction(HttpTransaction txn) {
                ViewerAssociation association = getCurrentAssociation();
                if (association == null)
                    return;
                synchronized (_update_scheduling_lock) {
                    boolean schedulenew = (_active_updater == null);
                    if (schedulenew)
                        _active_updater = new PendingTransactionUpdater(association);
                    _active_updater.remove(txn);
                    if (schedulenew)
                        _active_updater.schedule();
                }
            }
            
            class PendingTransactionUpdater extends ViewerUpdate {
                public PendingTransactionUpdater(ViewerAssociation va)
                {
                    super(va);
                }
                
                @Override
                public void run() {
                    // The batch is closed and its additions are moved into _pending_transactions
                    // under one lock, so a later event either joins this batch or starts a new
                    // one.
                    synchronized (_update_scheduling_lock) {
                        _active_updater = null;
                        synchronizePendingTransactions();
                    }
                    super.run();
                }
                
                @Override
                public void schedule() {
                    // The delay groups bursts of events into one viewer change. Nothing runs if
                    // the control is already disposed.
                    AsyncUpdater.delayedExecIfNotDisposed(getExpectedAssociation()._control, PENDING_TRANSACTION_UPDATE_DELAY, this);
                }
                
                private synchronized void synchronizePendingTransactions() {
                    // A batch left over from an earlier handler is dropped rather than merged.
                    if (_pending_transactions != _owned_pending) {
                        for (PendingTransactionElement pte : _additions.values())
                            pte.dispose();
                        _additions.clear();
                        return;
                    }
                    for (Iterator<Map.Entry<HttpTransaction, PendingTransactionElement>> it = _additions.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<HttpTransaction, PendingTransactionElement> me = it.next();
                        HttpTransaction txn = me.getKey();
                        PendingTransactionElement pte = me.getValue();
                        synchronized (_pending_transactions) {
                            // A transaction already pending is disposed and dropped from the
                            // batch, so it is not added to the viewer twice.
                            if (_pending_transactions.containsKey(txn)) {
                                Debug.log.out("TestcaseElementTreeContentProvider - duplicate pending transaction for single TXN : " + txn.getRequest().getFullURL(txn.isSecure()));
                                pte.dispose();
                                it.remove();
                            } else {
                                _pending_transactions.put(txn, pte);
                            }
                        }
                    }
                }
                
                @Override
                public synchronized void update(Viewer viewer) {
                    if (!(viewer instanceof AbstractTreeViewer)) {
                        viewer.refresh();
                        return;
                    }
                    
                    AbstractTreeViewer atv = ((AbstractTreeViewer) viewer);
                    if (!_additions.isEmpty())
                        atv.add(getInput(), _additions.values().toArray());
                    if (!_removals.isEmpty())
                        atv.remove(_removals.toArray());
                }
                
                public synchronized void add(HttpTransaction txn, ServerConnectionHandler handler) {
                    // A transaction is queued only if it is neither in this batch nor already
                    // shown.
                    if (!_additions.containsKey(txn) && !_pending_transactions.containsKey(txn))
                        _additions.put(txn, new PendingTransactionElement(txn, handler));
                    else if (DEBUG_PENDING_TRANSACTIONS)
                        Debug.log.out("TestcaseElementTreeContentProvider - received duplicate add request? : " + txn.getRequest().getFullURL(txn.isSecure()));
                }
                
                public synchronized void remove(HttpTransaction txn) {
                    // The transaction may still be in the addition queue
                    PendingTransactionElement pte = _additions.remove(txn);
                    if (pte != null) {
                        pte.dispose();
                        return;
                    }
                    
                    // Remove transaction from pending area
                    pte = _pending_transactions.remove(txn);
                    if (pte == null) {
                        Debug.log.out("TestcaseElementTreeContentProvider - processing removal before request started? : " + txn.getRequest().getFullURL(txn.isSecure()));
                    } else {
                        pte.dispose();
                        _removals.add(pte);
                    }
                }
                
                private final Collection<PendingTransactionElement> _removals = new ArrayList<PendingTransactionElement>();
                private final Map<HttpTransaction, PendingTransactionElement> _additions = new LinkedHashMap<HttpTransaction, PendingTransactionElement>();
            };
        };
        // Listeners are registered last, after the map and listener are ready for events.
        _attached_factory.addTransactionListener(_current_transaction_listener);
        _attached_factory.addFactoryListener(_testcase_completion_listener);
    }
    /** The amount of time to delay pending transaction updates so that too many do not pile up */
    static final Duration PENDING_TRANSACTION_UPDATE_DELAY = new Duration(75L, Duration.Unit.MILLISECONDS);
    
    private TestcaseFactory selectNewFactory() {
        if (!_show_pending_transactions)
            return null;
        // A factory is used only when pending display is on, the current process is a
        // TestcaseFactory, and its current testcase is a direct child of the input.
        Object proc = AppStateMonitor.getInstance().getState().getProcess();
        if (!(proc instanceof TestcaseFactory))
            return null;

        // Only add the pending transaction mechanism if the testcase of the factory is a child of the content
        // provided
        TestcaseFactory factory = (TestcaseFactory) proc;
        HTTPTestCase testcase = factory.getCurrentTestcase();
        if (testcase == null)
            return null;
        Object[] objs = getChildrenImpl(getInput(), true);
        if (objs == null)
            return null;
        if (ArrayUtils.indexOf(objs, testcase) >= 0)
            return factory;

        return null;
    }
    
    /** Used internally to cleanup pending transaction handlers upon completion of a test */
    private class TestcaseCompletionListener implements TestcaseFactoryListener, Runnable {
        TestcaseCompletionListener() {
        }
        
        /*  (non-Javadoc) @see com.webperfcenter.trainer.model.TestcaseFactoryListener#testcaseStarted(com.webperfcenter.trainer.model.TestcaseFactory, com.webperfcenter.trainer.model.HTTPTestCase) */
        public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase) {
            // Not required
        }
        
        /*  (non-Javadoc) @see com.webperfcenter.trainer.model.TestcaseFactoryListener#testcaseCompleted(com.webperfcenter.trainer.model.TestcaseFactory, com.webperfcenter.trainer.model.HTTPTestCase) */
        public void testcaseCompleted(final TestcaseFactory factory, HTTPTestCase testcase) {
            // Handle cleanup asynchronously on the control's display
            factory.removeFactoryListener(this);
            ViewerAssociation va = getCurrentAssociation();
            if (va == null)
                return;
            AsyncUpdater.asyncIfNotDisposed(va._control, this);
        }
        
        /* (non-Javadoc) @see java.lang.Runnable#run() */
        public void run()
        {
            // The reset detaches from the finished factory and chooses a factory again.
            resetPendingTransactionHandler();
        }
    };
    /** Used internally to cleanup pending transaction handlers upon completion of a test. */
    private final TestcaseFactoryListener _testcase_completion_listener = new TestcaseCompletionListener();

    public static boolean DEBUG_PENDING_TRANSACTIONS = false;
}
