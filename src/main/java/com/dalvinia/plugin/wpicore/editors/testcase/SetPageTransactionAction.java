/*
 * Action whose checked state shows whether the selected transaction is its page's page
 * transaction. Running it submits an undoable SetPageTransactionOperation through the editor
 * pane's operation helper. The operation receives the selected transaction when the action is
 * checked, or null when it is unchecked. The action re-evaluates its selection on each
 * RefreshManager refresh and registers with explicit dispose, so dispose must be called to detach
 * it.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.swt.Disposable;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

/**
 * Action for setting the selected HttpTransaction as the WebPage's
 * page transaction.
 */
class SetPageTransactionAction extends BaseSelectionListenerAction
                               implements RefreshManager.Refreshable, Disposable
{
    public SetPageTransactionAction ()
    {
        super (TextFactory.getText ("SetPageTransactionAction.label")); //$NON-NLS-1$
        setImageDescriptor (WPImageCache.getInstance ()
                            .getImageDescriptor ("defaultProxy.gif")); //$NON-NLS-1$
        // Evaluates the current selection at once, so the enabled and checked states are correct
        // before the first refresh.
        refreshNow ();
        RefreshManager.getInstance ().addRefreshableWithExplicitDispose (this);
    }

    public SetPageTransactionAction (TestcaseEditor2 editor)
    {
        this ();
        // setEditor re-evaluates the selection now that an editor is available.
        setEditor (editor);
    }

    public void setEditor (TestcaseEditor2 editor)
    {
        _editor = editor;
        refreshNow ();
    }

    @Override public void run ()
    {
        TestcaseEditorPane editpane = _editor.getEditingPane ();
        TransactionSelection ts = (TransactionSelection)getStructuredSelection ();
        // A checked action passes the selected transaction; an unchecked one passes null to the
        // operation.
        HttpTransaction txn = isChecked () ? ts.getTransaction () : null;
        editpane.getOperationHelper ()
                .runOperation (new SetPageTransactionOperation (ts.getWebPage (), txn));
    }

    /**
     * The returned value becomes the enabled state. The action is enabled only with an editor, a
     * TransactionSelection, a non-replay selection and a write-enabled repository.
     */
    @Override protected boolean updateSelection (IStructuredSelection ss)
    {
        boolean checked = false;
        try
        {
            if (_editor == null)
            {
                return false;
            }
            if (ss instanceof TransactionSelection == false)
            {
                return false;
            }
            TransactionSelection ts = (TransactionSelection)ss;
            WebPage page = ts.getWebPage ();
            // Reference comparison: checked only when this exact transaction object is the page
            // transaction.
            checked = page.getPageTransaction () == ts.getTransaction ();

            return !ts.isReplay ()
                   && ts.getRepository ().isWriteEnabled ();
        }
        finally
        {
            // Runs in finally so that every return path updates the checked state; the early
            // returns leave it unchecked.
            setChecked (checked);
        }
    }

    @Override public void refreshNow ()
    {
        selectionChanged (getStructuredSelection ());
    }

    @Override public void dispose ()
    {
        // Clearing the editor re-evaluates the selection, which disables the action before it
        // leaves the refresh list.
        setEditor (null);
        RefreshManager.getInstance ().removeRefreshable (this);
    }
    
    private TestcaseEditor2 _editor;
}
