/*
 * An undoable title change applied to one or more TitleChanger wrappers, each of which reads and
 * writes one model object's title. One factory builds a changer for a transaction. Another builds
 * one for a page, plus one for its single transaction when lonely transactions are hidden.
 * Renaming a testcase is handed to a NavigatorRenameOperation. execute saves each old title before
 * writing the new one, and undo restores the saved titles. Both then update the Title column for
 * the affected objects in a UrlViewer taken from the info adapter, or else force a full refresh.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.operations.NavigatorRenameOperation;
import com.peltanor.plugin.wpicore.navigator2.resources.TestcaseResource;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewer;
import com.dalvinia.plugin.wpicore.workbench.operation.InFlightTestcaseElementModificationOperation;
import com.dalvinia.repository.Repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class ChangeTitleOperation extends AbstractOperation
						implements InFlightTestcaseElementModificationOperation
{
	/**
	 * setNewTitle must run before restoreTitle, since the old title is captured only there; a
	 * restore before that would pass null to setTitle.
	 */
	abstract static class TitleChanger {
	    public void restoreTitle() {
	    	setTitle(_old_title);
	    }

	    public void setNewTitle( String title ) {
	    	_old_title = getTitle();
	    	setTitle(title);
	    }
	    
	    abstract void setTitle( String title );
	    
	    abstract String getTitle();
	    
	    abstract Object getObject();

	    /**
	     * The default false tells doUiUpdate to update the viewer itself; returning true means
	     * this changer already refreshed the UI.
	     */
	    public boolean finishUiUpdate() {
	        return false;
	    }
	    
        private String _old_title;
	}
	
	static class TransactionTitleChanger extends TitleChanger {
	    public TransactionTitleChanger(HttpTransaction txn) {
            _txn = txn;
        }

        @Override
	    void setTitle(String title)
	    {
	    	_txn.setTitle(title);
	    }
	    
	    @Override
	    String getTitle()
	    {
	    	return _txn.getTitle();
	    }
	    
	    @Override
	    Object getObject()
	    {
	    	return _txn;
	    }
	    
        private final HttpTransaction _txn;
	}
	
	public static ChangeTitleOperation createOperation(
	        HttpTransaction txn, String title)
	{
	    // The type key "URL" is localized through TextFactory when the operation label is built.
	    return new ChangeTitleOperation(
                "URL",  //$NON-NLS-1$
                title,
                Collections.singletonList(new TransactionTitleChanger(txn)));
	}

	public static ChangeTitleOperation createOperation(
	        TestcaseEditorPane editor, WebPage page, String title)
	{
	    // Has room for two changers: the page and, in some cases, its only transaction.
	    List<TitleChanger> changers = new ArrayList<TitleChanger>(2);
	    changers.add( new TitleChanger() {
	        @Override
	        void setTitle(String newtitle)
	        {
	        		page.setUserDefinedTitle(newtitle);
	        }

	        @Override
	        String getTitle()
	        {
	        		return page.getUserDefinedTitle();
	        }

	        @Override
	        Object getObject()
	        {
	            return page;
	        }
	    });
	    // Boolean.TRUE.equals treats a null setting as false. When lonely transactions are hidden
	    // and the page holds exactly one transaction, that transaction is renamed together with
	    // the page. The size check and get run under the page's modification lock, so the list
	    // cannot change between them.
	    if( Boolean.TRUE.equals( 
	            editor.getOrderedViewerFactory()
	            		.getHideLonelyTransactions() ))
	        synchronized( page.getModificationLock() ) {
	            List<HttpTransaction> txns = page.getTransactions();
	            if( txns.size() == 1 )
	                changers.add(new TransactionTitleChanger(txns.get(0)));
	        }
        return new ChangeTitleOperation(
	            "Page",  //$NON-NLS-1$
	            title,
	            changers);
	}

    /**
     * Testcase renames do not use this class, which is why the return type is the wider
     * IUndoableOperation.
     */
    public static IUndoableOperation createOperation(Repository repository,
			HTTPTestCase testcase,
			String newname)
    {
        return new NavigatorRenameOperation(newname,
        					new TestcaseResource(repository, testcase), false );
    }


	ChangeTitleOperation(String element_type, String title,
	        List<? extends TitleChanger> changers)
	{
	    // The label comes from the Change_X_Title text with the localized element type, for
	    // example "Page".
	    super(TextFactory.getText("Change_X_Title", //$NON-NLS-1$
	            TextFactory.getText(element_type)));
	    _replacement_title = title;
	    _changers = changers;
	}
	    
	private final String _replacement_title;
	private final List<? extends TitleChanger> _changers;
	
	@Override
	public IStatus execute( IProgressMonitor monitor, IAdaptable info ) 
	        throws ExecutionException
	{
        for( TitleChanger changer : _changers )
            changer.setNewTitle(_replacement_title);
	    doUiUpdate(info);
	    return Status.OK_STATUS;
	}
	
	@Override
	public IStatus redo( IProgressMonitor monitor, IAdaptable info ) 
			throws ExecutionException
	{
	    // Redo re-captures the old title before writing. After an undo that value is the original
	    // title again, so a later undo still restores it.
	    return execute( monitor, info );
	}
	
	@Override
	public IStatus undo( IProgressMonitor monitor, IAdaptable info ) 
	    throws ExecutionException
	{
	    for( TitleChanger changer : _changers )
	        changer.restoreTitle();
	    doUiUpdate(info);
	    return Status.OK_STATUS;
	}
	
	private void doUiUpdate( IAdaptable info )
	{
	    boolean did_refresh = false;
	    Object[] objs = new Object[ _changers.size() ];
	    // The objects are collected in changer order; previousIndex gives the index of the element
	    // next just returned.
	    for( ListIterator<? extends TitleChanger> li = _changers.listIterator(); li.hasNext(); ) {
            TitleChanger tc = li.next();
            // The non-short-circuit |= calls finishUiUpdate on every changer and fills every slot,
            // even after one has reported a refresh.
            did_refresh |= tc.finishUiUpdate();
            objs[li.previousIndex()] = tc.getObject();
	    }
	    
	    if( ! did_refresh ) {
		    // Only the Title property of the changed objects is updated when the caller supplies a
		    // UrlViewer; otherwise everything is refreshed.
		    UrlViewer viewer = info.getAdapter( 
		            UrlViewer.class );
		    if( viewer != null )
		        viewer.update( objs, new String[]{"Title"} ); //$NON-NLS-1$
		    else
		    	RefreshManager.getInstance().refreshNow();
        }
	}

	@Override
	public boolean isSafeToPerformDuringMode( AppState mode )
	{
	    // Title changes are allowed in every application state.
	    return true;
	}
}
