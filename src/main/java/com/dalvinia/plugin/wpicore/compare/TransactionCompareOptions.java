/*
 * Provides the "Transaction_Compare" toolbar or menu contribution. Its pull-down holds one cascade
 * entry per compare factory, and its default action compares against the default target. Selection
 * changes are forwarded to a private TransactionCompareManager and also decide whether the action
 * is enabled. Registration with RefreshManager makes refreshNow rebuild the target lists, and
 * dispose tears down the manager and that registration.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.Disposable;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Event;

public class TransactionCompareOptions extends ContributionFactory
        implements ISelectionChangedListener, RefreshManager.Refreshable, Disposable {

    public TransactionCompareOptions () {
        super(TextFactory.getText("Transaction_Compare"),
              WPImageCache.getInstance().getImageDescriptor("compare.gif"));
        // The action stays disabled until selectionChanged sees a transaction or an error with a
        // transaction.
        setEnabled(false);
        // This is registered with an explicit dispose, so dispose has to remove it from
        // RefreshManager itself.
        RefreshManager.getInstance().addRefreshableWithExplicitDispose(this);
    }

    @Override
    protected ContributionListAction createAction () {
        ContributionListAction action = new ContributionListAction() {
            @Override
            protected boolean runDefaultAction (Event evt) {
                // There is no default target when nothing is selected, or when a recorded
                // transaction has no replays.
                HTTPTestCase default_target = _manager.getDefaultComparisonTarget();
                if (default_target == null) {
                    return false;
                }
                // The default action always uses DEFAULT_COMPARE_TYPE, the response-side
                // ContentCompare.
                _manager.compareSelectionAgainst(default_target, TransactionCompareRegistry.DEFAULT_COMPARE_TYPE);
                return true;
            }
        };
        action.setToolTipText(TextFactory.getText("Transaction_Compare.tip"));
        return action;
    }

    @Override
    public void selectionChanged (SelectionChangedEvent event) {
        // The manager applies its own request-and-response check, so the action can be enabled
        // while the manager has no selection. In that case the default action finds no target.
        _manager.setSelection(event.getSelection());
        if (event.getSelection() instanceof TransactionSelection) {
            setEnabled(true);
        } else if (event.getSelection() instanceof PlaybackErrorSelection &&
                   ((PlaybackErrorSelection)event.getSelection()).getErrorTransaction() != null) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    @Override
    protected List<IContributionItem> createContributionItems () {
        List<CompareInputFactory> factories = TransactionCompareRegistry.getSelectableFactories();
        List<IContributionItem> items = new ArrayList<IContributionItem>(factories.size()+1);
        for (CompareInputFactory factory : factories) {
            // Each TransactionCompareType registers itself with _manager in its constructor.
            items.add(new TransactionCompareType(_manager, factory));
        }
        // Index 2 falls after the two request-side defaults, separating them from the
        // response-side entries. The list always starts with the four defaults, so this index
        // exists.
        items.add(2, new Separator());
        return items;
    }

    @Override
    public void refreshNow () {
        _manager.refreshTargets();
    }

    @Override
    public void dispose () {
        super.dispose();
        _manager.dispose();
        RefreshManager.getInstance().removeRefreshable(this);
    }

    /**
     * This manager is owned by this contribution and disposed with it.
     */
    final TransactionCompareManager _manager = new TransactionCompareManager();

}
