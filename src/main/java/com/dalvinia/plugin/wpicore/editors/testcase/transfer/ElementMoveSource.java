/*
 * Supplies the elements of a move by detaching them from their current parents. The constructor
 * wraps the selection in a MoveSelection and turns each target into a Removeable. Transactions are
 * removed from their web page, and web pages from their root or replay testcase. getElements
 * removes them in list order and collects what was removed; restoreElements reattaches them in
 * reverse order. Any other target type makes the constructor throw IllegalArgumentException, which
 * DragAndDropManager catches to fall back to copy-only.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.UserIntentSelection;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class ElementMoveSource implements ElementSource
{
    public ElementMoveSource(IMultipleTestcasesMultipleElementsSelection selection)
            throws IllegalArgumentException
    {
        // Wraps the raw selection first, so the targets iterated below come from
        // MoveSelection.getTargets rather than the raw selection.
        this(new MoveSelection(selection));
    }

    public ElementMoveSource(MoveSelection selection)
            throws IllegalArgumentException
    {
        _move_selection = selection;
        Set<ISingleTestcaseElementSelection> elements = selection.getTargets();
        // An empty target set is rejected here, so getElementType can never run over an empty list
        // once construction succeeds.
        if(elements.isEmpty())
        {
            throw new IllegalArgumentException("need at least 1 element to move");
        }
        _removals = new ArrayList<Removeable>(elements.size());
        // The set's iteration order fixes the order of _removals, and with it the removal order
        // and the order of the returned elements.
        for(ISingleTestcaseElementSelection element_selection : elements)
        {
            if(element_selection instanceof TransactionSelection)
            {
                TransactionSelection ts = (TransactionSelection) element_selection;
                _removals.add(new RemoveableTransaction(ts.getTransaction(), ts.getWebPage()));
            }
            else if(element_selection instanceof WebPageSelection)
            {
                WebPageSelection wps = (WebPageSelection) element_selection;
                _removals.add(new RemoveableComposite(wps.getWebPage(), wps.getRootOrReplayTestcase()));
            }
            else throw new IllegalArgumentException("Unsupported type for move: " + element_selection.getClass());
        }                
    }

    /**
     * Selection of elements to move; its only promotion candidate is a transaction's parent
     * selection, and it can report targets' parents.
     */
    public static class MoveSelection extends UserIntentSelection
    {
        public MoveSelection(IMultipleTestcasesMultipleElementsSelection selection) throws IllegalArgumentException
        {
            super(selection);
        }

        public MoveSelection(Collection<? extends ISingleTestcaseElementSelection> elements) throws IllegalArgumentException
        {
            super(elements);
        }

        /**
         * Only TransactionSelection has a candidate, its parent selection; every other selection
         * returns null.
         */
        @Override
        protected ISingleTestcaseElementSelection getPossiblePromotion(ISingleTestcaseElementSelection child)
        {
            if(child instanceof TransactionSelection)
            {
                return ((TransactionSelection)child).getParentSelection();
            }
            else
            {
                return null;
            }
        }

        /**
         * True when the selection is among the inherent selections kept by UserIntentSelection.
         */
        public boolean willBeMoved(ISingleTestcaseElementSelection selection)
        {
            return getInherentSelections().contains(selection);
        }

        /**
         * Computed on the first call from each target's parent, skipping null parents, then stored
         * as an unmodifiable set and returned unchanged on later calls.
         */
        public Set<ISingleTestcaseElementSelection> getTargetImmediateAncestory()
        {
            if(_immediate_ancestors == null)
            {
                _immediate_ancestors = new HashSet<ISingleTestcaseElementSelection>();
                for(ISingleTestcaseElementSelection target: getTargets())
                {
                    ISingleTestcaseElementSelection parent = getParent(target);
                    if(parent != null)
                    {
                        _immediate_ancestors.add(parent);
                    }
                }
                _immediate_ancestors = Collections.unmodifiableSet(_immediate_ancestors);
            }
            return _immediate_ancestors;
        }
        private Set<ISingleTestcaseElementSelection> _immediate_ancestors;
    }
    
    public MoveSelection getSelection()
    {
        return _move_selection;
    }

    /**
     * Each call detaches again, and both Removeable implementations here ignore the firsttime
     * flag. The array holds what each Removeable added, in _removals order.
     */
    public iComposite[] getElements(boolean firsttime)
    {
        List<iComposite> txns = new ArrayList<iComposite>();
        for(Removeable rm : _removals)
        {
            rm.moveTo(txns, firsttime);
        }
        return txns.toArray(new iComposite[txns.size()]);
    }

    public void restoreElements()
    {
        // Reverse order keeps recorded indices valid when removals from one parent shift later
        // entries. For example, removing indices 2 then 5 of a page leaves the second one's
        // recorded index as 4; restoring 4 first and then 2 rebuilds the original order.
        ListIterator<Removeable> li = _removals.listIterator(_removals.size());
        while(li.hasPrevious())
        {
            li.previous().restore();
        }

    }

    /**
     * Narrowest common type over all removals: it starts with the first type, keeps it while later
     * types are assignable to it, and otherwise widens to iComposite when both are composite
     * types. If any type is not a composite type, it returns Object.
     */
    public Class<?> getElementType()
    {
        Class<?> type = null;
        for(Removeable rem : _removals)
        {
            Class<?> remtype  = rem.getElementType();
            if(type == null)
            {
                type = remtype;
            }
            else
            {
                if(type.isAssignableFrom(remtype))
                {
                    // already covered by the current type
                }
                else
                {
                    // Widening depends on order: a later type that is a supertype of the current
                    // one still widens straight to iComposite instead of becoming the current
                    // type.
                    if(iComposite.class.isAssignableFrom(type) && iComposite.class.isAssignableFrom(remtype))
                    {
                        type = iComposite.class;
                    }
                    else
                    {
                        return Object.class;
                    }
                }
            }
        }
        return type;
    }

    private final List<Removeable> _removals;
    private final MoveSelection _move_selection;

    /**
     * One detachable element: moveTo removes it from its parent into the collection, and restore
     * puts it back at the recorded position.
     */
    interface Removeable
    {

        void moveTo(Collection<iComposite> target, boolean firsttime);

        void restore();

        Class<?> getElementType();

    }

    /**
     * Removes a transaction from its web page by position; the removed element and index are kept
     * until restore.
     */
    static class RemoveableTransaction implements Removeable
    {

        public RemoveableTransaction(HttpTransaction txn, WebPage parent)
        {
            _transaction = txn;
            _page = parent;
        }

        public void moveTo(Collection<iComposite> target, boolean firsttime)
        {
            // The index is looked up afresh on every move, so it reflects the page as it is at
            // that moment, not at construction.
            _index = _page.findTransaction(_transaction);
            if(_index < 0)
            {
                throw new IllegalStateException("page does not contain transaction to remove");
            }
            // The element returned by the page's remove is what gets collected and later restored,
            // not the stored _transaction reference.
            _removed = _page.remove(_index);
            target.add(_removed);
        }

        /**
         * Requires a preceding moveTo, else IllegalStateException; resetting afterwards makes a
         * second restore without a new move throw too.
         */
        public void restore()
        {
            if(_removed == null)
            {
                throw new IllegalStateException();
            }
            _page.add(_removed, _index);
            _removed = null;
            _index = -1;
        }

        public Class<?> getElementType()
        {
            return HttpTransaction.class;
        }
        final WebPage _page;
        final HttpTransaction _transaction;
        private int _index = -1;
        private iComposite _removed;
    }

    /**
     * Removes a composite from its parent by identity, remembering its index so restore can
     * reinsert it there.
     */
    static class RemoveableComposite implements Removeable
    {

        RemoveableComposite(iComposite element, iComposite parent)
        {
            _element = element;
            _parent = parent;
        }

        public void moveTo(Collection<iComposite> target, boolean firsttime)
        {
            // Recorded before removal, so it is the element's original position in the parent.
            _removal_index = _parent.indexOf(_element);
            if(_removal_index < 0)
            {
                throw new IllegalStateException(_element + " does not exist in parent " + _parent);
            }
            _parent.remove(_element);
            target.add(_element);
        }

        public void restore()
        {
            // No guard here: restoring without a prior moveTo inserts at the last recorded index,
            // which starts at 0.
            _parent.add(_element, _removal_index);
        }

        public Class<?> getElementType()
        {
            return _element.getClass();
        }
        private final iComposite _element;
        private final iComposite _parent;
        private int _removal_index;
    }
}
