/*
 * Offers two checkbox menu items that switch the selected HTTP transactions of a testcase editor
 * to plain or secure. The action listens to the post-selection events of the editor's viewer. On
 * each event it gathers the transactions that may be edited and hands the same set to both items.
 * Each item splits that set into transactions already at its protocol and transactions it would
 * change, and sets its checked, enabled and label state from that split. Running an item submits a
 * ChangeProtocolOperation through the editing pane's operation helper. setEditor moves the
 * listener from one provider to the next, and dispose detaches it and unregisters the action from
 * the RefreshManager.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlGroup;
import com.dalvinia.swt.Disposable;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.UILockableObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;

public class ChangeProtocolAction extends ContributionFactory
						implements RefreshManager.Refreshable, Disposable,
									ISelectionChangedListener
{
	public ChangeProtocolAction()
	{
		// With no editor there is no selection provider, so refreshNow sees an empty selection and
		// the action starts disabled until setEditor is called.
		this(null);
	}
	
	public ChangeProtocolAction(TestcaseEditor2 editor)
	{
	    super(TextFactory.getText("ChangeProtocolAction.label"), //$NON-NLS-1$
	    		WPImageCache.getInstance().getImageDescriptor("secure.gif")); //$NON-NLS-1$
	    setEditor(editor);
	    // This registration is undone only in dispose, so every instance must be disposed.
	    RefreshManager.getInstance().addRefreshableWithExplicitDispose(this);
	}
	
	public void setEditor( TestcaseEditor2 editor )
	{
	    // The listener is removed from the old provider before the field is replaced, so a viewer
	    // from a previous editor stops driving this action.
	    if( _last_selection_provider != null )
	        _last_selection_provider.removePostSelectionChangedListener(this);
	    _editor = editor;
	    if( editor != null ) {
	        _last_selection_provider = editor.getViewerSelectionProvider();
	        _last_selection_provider.addPostSelectionChangedListener(this);
	    } else 
	        _last_selection_provider = null;
	    // The current selection is re-read at once so the enabled and checked states match the new
	    // editor; with a null editor it resets everything to the empty state.
	    refreshNow();
	}
	
	@Override
	public void dispose()
	{
	    super.dispose();
	    // Passing null detaches the listener and resets both items to an empty selection.
	    setEditor(null);
	    RefreshManager.getInstance().removeRefreshable(this);
	}
	
	@Override
	protected List<? extends IContributionItem> createContributionItems()
	{
	    return toContributionItems(_set_http, _set_https);
	}
    
	private boolean isModificationAllowed()
	{
	    // Changes are allowed only when there is an editor, it has an editing pane, and that
	    // pane's testcase selection is not read-only.
	    if( _editor == null ) return false;
	    TestcaseEditorPane editpane = _editor.getEditingPane();
	    if( editpane == null ) return false;
	    return ! editpane.getTestcaseSelection().isReadOnly();
	}
	
	
	private Set<HttpTransaction> getModifiableTransactions(ISelection selection)
	{
	    // With an empty or read-only selection the result is an empty set, which makes
	    // setSelection disable the whole action.
	    if( selection.isEmpty() || ! isModificationAllowed() )
	        return Collections.emptySet();
	    Set<HttpTransaction> results = new HashSet<HttpTransaction>();
	    // One unsupported element anywhere rejects the whole selection: the catch returns an empty
	    // set, so the action disables instead of acting on part of the selection.
	    try {
	        if( selection instanceof ITreeSelection ) {
	            for( TreePath path : ((ITreeSelection) selection).getPaths() ) {
 	                int segments = path.getSegmentCount();
 	                Object element = path.getLastSegment();
                    // A transaction leaf counts only if the segment just above it is a WebPage; a
                    // path of one segment, or a transaction under any other parent, rejects the
                    // selection.
                    if( element instanceof HttpTransaction ) {
                        // Only transactions whose parent node is a page
                        // can be modified.
 	                    if( segments >= 2 &&
 	                       path.getSegment(segments - 2) instanceof WebPage ) 
 	                        results.add((HttpTransaction) element);
 	                    else
 	                        throw new UnsupportedSelection( "CAN Transaction" ); //$NON-NLS-1$
                    } else
                        results.addAll(getTransactions(element, true)); // Throws UnsupportedSelection
 	            }
	        } else if( selection instanceof IStructuredSelection )
	            for( Object obj : ((IStructuredSelection) selection).toList() )
	                results.addAll(getTransactions(obj, true)); // Throws UnsupportedSelection
	        else
	            throw new UnsupportedSelection(selection);
	        return results;
	    } catch( UnsupportedSelection unsupported ) {
	        // Quietly accept, do nothing w/ the action.
	        return Collections.emptySet();
	    }
	}
	
	/**
	 * Used only to leave the loops early; its message is the string form of Utils.lookupClass for
	 * the offending element.
	 */
	private static class UnsupportedSelection extends Exception {
	    public UnsupportedSelection(String message) {
            super(message);
        }
	    
	    public UnsupportedSelection(Object element) {
            this(String.valueOf(Utils.lookupClass(element)));
        }
	}
	
	/**
	 * Maps one selected element to its transactions: a transaction gives itself, while a page, a
	 * testcase or a URL group gives its own transaction collection. Any other type throws. If the
	 * element has a non-null modification lock, the method calls itself with dolock false while
	 * holding that lock, so the getter runs under the lock and the lock is not taken twice.
	 */
	private static Collection<HttpTransaction> getTransactions(
	                Object element, boolean dolock) 
	    throws UnsupportedSelection
	{
	    if( dolock && element instanceof UILockableObject ) {
	        UILockableObject locker = (UILockableObject) element;
	        Object lock = locker.getModificationLock();
	        if( lock != null ) {
	            synchronized( lock ) {
	                return getTransactions(element, false);
	            }
	        }
	    }
	    if( element instanceof HttpTransaction )
	        return Collections.singleton((HttpTransaction) element);
	    else if( element instanceof WebPage )
	        return ((WebPage) element).getTransactions();
	    else if( element instanceof HTTPTestCase )
	        return ((HTTPTestCase) element).getTransactions();
	    else if( element instanceof UrlGroup )
	        return ((UrlGroup) element).getGroupedTransactions();
	    else
	        throw new UnsupportedSelection(element);
	}
	

    @Override
    public void selectionChanged( SelectionChangedEvent event )
    {
        setSelection( event.getSelection() );
    }
    
    public void setSelection(ISelection selection)
    {
        // Both items receive the same set. Each builds its own new subset, so the set passed to an
        // earlier operation is never changed by a later selection.
        _set_http.clearCache();
        _set_https.clearCache();    
	    Set<HttpTransaction> txns = getModifiableTransactions(selection);
	    _set_http.selectTransactions(txns);
	    _set_https.selectTransactions(txns);
	    // The parent action is enabled when any transaction is modifiable, even if all already
	    // match one protocol; the items then enable or disable themselves.
	    setEnabled(! txns.isEmpty());
    }
    
	@Override
	public void refreshNow()
	{
	    ISelection selection = null;
	    if( _last_selection_provider != null )
	        selection = _last_selection_provider.getSelection();
	    // A missing provider or a null selection becomes the empty selection, which leaves the
	    // action disabled.
	    if( selection == null )
	        selection = StructuredSelection.EMPTY;
	    setSelection(selection);
	}
	
	/**
	 * A checkbox item for one target: true means switch to secure, false means switch to plain.
	 */
	private class ChangeToProtocolAction extends Action {
	    ChangeToProtocolAction( String protocol, boolean target )
	    {
	        super( protocol, AS_CHECK_BOX );
	        // The base label is the localized On or Off text with the protocol in parentheses, for
	        // example the On text followed by " (HTTPS)".
	        _base_title = TextFactory.getText(target ? "On" : "Off") //$NON-NLS-1$, //$NON-NLS-2$
	                        + " (" + protocol + ')'; //$NON-NLS-1$
	        _protocol_name = protocol;
	        _target_protocol = target;
	    }
	    
        public void clearCache()
        {
            _selected_transactions = null;
        }

        /**
         * Counts the transactions that already use the target protocol and keeps the others as the
         * set to change. For example, with 3 selected and 1 secure, the HTTPS item has a count of
         * 1 and 2 to change, so it is checked, enabled and shows 2 in its detail label. The HTTP
         * item has a count of 2 and 1 to change.
         */
        public void selectTransactions(Set<HttpTransaction> txns)
        {
            int matchcount = 0;
            _selected_transactions = new HashSet<HttpTransaction>();
            for( HttpTransaction txn : txns )
                if( txn.isSecure() == _target_protocol )
                    ++matchcount;
                else
                    _selected_transactions.add(txn);
            setChecked(matchcount > 0);
            setEnabled(! _selected_transactions.isEmpty());
            // The detail label with a count appears only for a mixed selection; when all or none
            // match, the plain base label is used.
            if( matchcount > 0 && ! _selected_transactions.isEmpty() )
                setText( TextFactory.getText( "ChangeProtocolAction.detail_label", //$NON-NLS-1$
                		_base_title, 
                		_selected_transactions.size()));
            else
                setText(_base_title);
        }
	    
	    @Override
	    public void run()
	    {
	        // Passes the subset built by the last selectTransactions. The operation keeps that set
	        // object, and later selections assign a new set instead of changing it.
	        _editor.getEditingPane().getOperationHelper().runOperation(
	                    new ChangeProtocolOperation(
	                            TextFactory.getText("ChangeProtocolAction.operation", //$NON-NLS-1$
	                            		_selected_transactions.size(), 
	                            		_protocol_name), 
	                        _selected_transactions,
	                        _target_protocol ));
	    }
	    
	    private Set<HttpTransaction> _selected_transactions; 
	    private final boolean _target_protocol;
	    private final String _protocol_name;
	    private final String _base_title;
	}
	
	/**
	 * The labels are upper-cased protocol names; the HTTP item targets secure=false and the HTTPS
	 * item targets secure=true.
	 */
	final ChangeToProtocolAction _set_http = 
		new ChangeToProtocolAction("http".toUpperCase(), false); //$NON-NLS-1$
	final ChangeToProtocolAction _set_https =
		new ChangeToProtocolAction("https".toUpperCase(), true); //$NON-NLS-1$
	
	TestcaseEditor2 _editor;
    private IPostSelectionProvider _last_selection_provider;
}
