/*
 * Undoable operation that changes a page's page transaction. The first execute records the page's
 * user-specified page transaction, then sets the new one. Redo sets the new transaction again, and
 * undo restores the recorded one. Each of these state changes asks RefreshManager for a deferred
 * UI refresh. execute must run before undo, because undo relies on the value execute recorded.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Undoable operation that changes the WebPage's page transaction.
 */
class SetPageTransactionOperation extends AbstractOperation
{
    public SetPageTransactionOperation (WebPage page, HttpTransaction txn)
    {
        super (TextFactory.getText ("SetPageTransactionOperation.label")); //$NON-NLS-1$
        _page = page;
        _page_txn = txn;
    }
    
    @Override public IStatus execute (IProgressMonitor monitor, IAdaptable info)
                                      throws ExecutionException
    {
        // Reads the user-specified transaction rather than getPageTransaction, so undo restores
        // the user's explicit choice.
        _old_page_txn = _page.getUserSpecifiedPageTransaction ();
        return redo (monitor, info);
    }
    
    @Override public IStatus redo (IProgressMonitor monitor, IAdaptable info)
                                   throws ExecutionException
    {
        _page.setPageTransaction (_page_txn);
        // The refresh is requested for any change, because the page's views read the page
        // transaction back.
        updateUI (info);
        return Status.OK_STATUS;
    }
    
    @Override public IStatus undo (IProgressMonitor monitor, IAdaptable info)
                                   throws ExecutionException
    {
        _page.setPageTransaction (_old_page_txn);
        updateUI (info);
        return Status.OK_STATUS;
    }
    
    private void updateUI (IAdaptable info)
    {
        // Schedules a refresh instead of refreshing immediately; the info argument is not
        // consulted.
        RefreshManager.getInstance ().refreshSoon ();
    }
    
    private final WebPage _page;
    /**
     * A null value clears the user-specified page transaction when the operation executes.
     */
    private final HttpTransaction _page_txn;
    private HttpTransaction _old_page_txn;
}
