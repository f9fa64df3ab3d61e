/*
 * Holds the current transaction selection and the registered compare types, one per factory, and
 * turns them into compare editors. setSelection keeps a selection only when it has both a request
 * and a response, then tells every type to rebuild its submenu. When a submenu is first shown,
 * buildComparisonTargets fills it with the root recording and the replays other than the
 * selection's own. Each item carries its target testcase, and choosing one calls
 * compareSelectionAgainst, which opens a read-only compare editor with an optional three-way
 * ancestor.
 */
package com.dalvinia.plugin.wpicore.compare;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.ErrorSelection;
import com.dalvinia.plugin.wpicore.selections.PlaybackErrorSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareUI;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Class to handle various views and other entities that want to support compare based on a
 * selected Transaction.
 */
class TransactionCompareManager {

    /**
     * Registers a new editor type with the comparison manager.  Normally, this
     * is handled automatically as part of the object's construction sequence.
     */
    void registerType (TransactionCompareType type) {
        // TransactionCompareType calls this from its constructor.
        _compare_types.add(type);
    }

    /**
     * Unregisters the compare type when it is no longer needed.  This does not warrant telling the
     * {@code TransactionCompareType} object, which must already be disposed if this is called.
     */
    void unregisterType (TransactionCompareType type) {
        // TransactionCompareType.dispose calls this, which removes the type from the list.
        _compare_types.remove(type);
    }

    /**
     * Updates the current comparison selection.  If the provided selection is <b>not</b> a
     * {@link iTransactionSelection} with both a request and a response, the type selections will
     * all be disabled until a subsequent call to this method provides a valid transaction selection.
     */
    public void setSelection (ISelection selection) {
        // Passing the same selection object again is ignored, which avoids rebuilding every
        // submenu.
        if (selection == _selection) {
            return;
        } else if (selection instanceof iTransactionSelection) {
            _selection = (iTransactionSelection)selection;
            // A transaction missing either its request or its response is treated the same as no
            // selection.
            if (_selection.getRequest() == null || _selection.getResponse() == null) {
                _selection = null;
            }
        } else {
            _selection = null;
        }
        // Every registered type rebuilds its submenu, so the targets reflect the new selection, or
        // its absence.
        refreshTargets();
    }

    /**
     * Refreshes the list of targetable documents in case that list has changed, such as when the
     * current Test Session Explorer document is expanded or contracted.
     */
    public void refreshTargets () {
        for (TransactionCompareType tct : _compare_types) {
            tct.rebuildItemMenu();
        }
    }

    /**
     * Clears the selection and disposes all registered compare types.
     */
    public void dispose () {
        _selection = null;
        // This iterates a copy, because each tct.dispose() calls unregisterType, which removes it
        // from _compare_types. Iterating the live list would fail with a
        // ConcurrentModificationException.
        final TransactionCompareType[] types_snapshot = _compare_types.toArray(new TransactionCompareType[_compare_types.size()]);
        for (TransactionCompareType tct : types_snapshot) {
            tct.dispose();
        }
    }

    /**
     * Returns whether a valid selection is active.
     */
    public boolean hasValidSelection () {
        return _selection != null;
    }

    /**
     * Retrieves the default HTTP tree document for comparison against the current selection.
     * @return An HTTP testcase document against which to compare: the root document for replay
     * or error selections, otherwise the last replay.  This is {@code null} if there is no valid
     * transaction selected or no replay to compare against.
     */
    public HTTPTestCase getDefaultComparisonTarget () {
        if (_selection == null) {
            return null;
        }
        HTTPTestCase root = _selection.getRootTestcase();
        if (_selection.isReplay()) {
            return root;
        } else if (_selection instanceof ErrorSelection) {
            return root;
        } else {
            // A recorded, non-replay selection is compared against its newest replay. For example,
            // with 3 replays this returns getReplayTestcase(2).
            int replays = root.getNumberReplays();
            if (replays <= 0) {
                return null;
            } else {
                return root.getReplayTestcase(replays-1);
            }
        }
    }

    /**
     * TransactionCompareType calls this lazily, the first time a submenu is shown. With no valid
     * selection the menu stays empty.
     */
    void buildComparisonTargets (final Menu parent, final CompareInputFactory factory) {
        if (_selection == null) {
            return;
        }
        // A single listener serves all items, and each item's target comes from the data set by
        // addMenuItem.
        SelectionListener listener = new SelectionAdapter() {
            @Override
            public void widgetSelected (SelectionEvent evt) {
                compareSelectionAgainst((HTTPTestCase)evt.widget.getData(), factory);
            }
        };
        HTTPTestCase selected = _selection.getRootOrReplayTestcase();
        HTTPTestCase root = _selection.getRootTestcase();
        MenuItem mi = null;
        boolean deflt_set = false;
        // Add the root unless it is the selection itself
        if (root != selected || _selection instanceof ErrorSelection) {
            mi = addMenuItem(parent, _selection, root, factory, listener);
            parent.setDefaultItem(mi);
            deflt_set = true;
        }
        // ... and then all the replays that aren't selected
        for (int tc=0; tc < root.getNumberReplays(); tc++) {
            HTTPTestCase testcase = root.getReplayTestcase(tc);
            if (testcase == selected) {
                continue;
            }
            mi = addMenuItem(parent, _selection, testcase, factory, listener);
        }
        // Without any target, show a disabled placeholder item
        if (mi == null) {
            mi = new MenuItem(parent, SWT.NONE);
            mi.setText(TextFactory.getText("Transaction_Compare.no_replays"));
            mi.setEnabled(false);
         } else if (!deflt_set) {
            parent.setDefaultItem(mi);
         }
    }

    private static MenuItem addMenuItem (
            Menu parent, iTransactionSelection selection, HTTPTestCase tc,
            CompareInputFactory factory, SelectionListener listener
        ) {
        MenuItem mi = new MenuItem(parent, SWT.PUSH);
        mi.setText(tc.getName());
        // Items the factory cannot compare are still listed, but disabled.
        mi.setEnabled(factory.canCompare(selection, tc));
        mi.setData(tc);
        mi.addSelectionListener(listener);
        return mi;
    }

    /**
     * Initiates a comparison between the selected transaction and the specified target
     * testcase, using the provided UI factory. This underlies the action pull downs
     * embedded within various user interface packages, but is also available to other
     * menus or action sets.
     * @param target The test case with which the current transaction selection is to be
     * compared.
     * @param factory The factory for comparison content providers.
     */
    public void compareSelectionAgainst (
            final HTTPTestCase target, final CompareInputFactory factory
        ) {
        // This expects a valid selection. The menus and the default action only reach it after
        // checking that a selection exists.
        CompareConfiguration config = factory.createCompareConfiguration();
        config.setLeftEditable(false);
        config.setLeftLabel(getSelectionDescription(_selection));
        config.setRightEditable(false);
        config.setRightLabel(target.getName());
        HTTPTestCase ancestor = _selection.getRootTestcase();
        // The root recording serves as the ancestor only when it is neither side of the
        // comparison. For example, comparing a selection in replay 1 against replay 2 uses the
        // root as ancestor, while a root selection gives a two-way compare.
        if (ancestor == _selection.getRootOrReplayTestcase() || ancestor == target) {
            ancestor = null;
        } else {
            config.setAncestorLabel(ancestor.getName());
        }
        // Open the comparison
        CompareUI.openCompareEditor(factory.createEditorInput(config, ancestor, _selection, target));
    }

    private static String getSelectionDescription (iTransactionSelection selection) {
        if (selection instanceof PlaybackErrorSelection) {
            // For playback errors, the left label is the error's description instead of a testcase
            // name.
            return ((PlaybackErrorSelection)selection)._error.getDescription();
        } else {
            return selection.getRootOrReplayTestcase().getName();
        }
    }

    /**
     * These are the registered compare types, in registration order.
     */
    private final List<TransactionCompareType> _compare_types = new LinkedList<TransactionCompareType>();

    /**
     * This is null whenever there is no selection with both a request and a response.
     */
    private iTransactionSelection  _selection;

}
