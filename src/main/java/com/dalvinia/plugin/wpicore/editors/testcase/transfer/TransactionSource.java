/*
 * Supplies a fixed array of HTTP transactions as elements for a structural operation. Each
 * transaction is wrapped in a CompositeWrapper and, when copying, replaced by a clone first.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.transfer;

import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.iComposite;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;

/**
 * Element source for a set of HTTP transactions, optionally cloned
 */
class TransactionSource implements ElementSource {

    public TransactionSource(HttpTransaction[] transactions, boolean copy) {
        _transactions = transactions;
        _copy = copy;
    }

    /**
     * firstTime is ignored. With copying on, every call clones again, so a redo stores fresh
     * clones rather than the ones from the first run.
     */
    public iComposite[] getElements(boolean firstTime) {
        CompositeWrapper[] result = new CompositeWrapper[_transactions.length];
        for (int i = 0; i < result.length; i++) {
            HttpTransaction txn = _transactions[i];
            if (_copy)
                txn = HttpTransactionFactory.cloneTransaction(txn);    // clone the transaction
            result[i] = new CompositeWrapper(txn);
        }
        return result;
    }

    /**
     * Restoring does nothing, since getElements never changes the transactions it was given.
     */
    public void restoreElements() {
        // nothing to restore
    }

    public Class<?> getElementType() {
        return HttpTransaction.class;
    }

    private final HttpTransaction[] _transactions;
    private final boolean _copy;
}
