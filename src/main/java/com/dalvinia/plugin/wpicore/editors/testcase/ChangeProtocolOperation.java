/*
 * An undoable operation that sets the secure flag of a set of HTTP transactions to one target
 * value. execute records each transaction's prior flag before changing anything, and undo writes
 * those flags back. Each step ends by asking the RefreshManager to refresh soon. execute must run
 * before undo or redo, because only execute fills the map of prior flags.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class ChangeProtocolOperation extends AbstractOperation
{
	public ChangeProtocolOperation(String label, 
			Set<HttpTransaction> txns, boolean target_secure)
	{
	    super(label);
	    _txns_to_change = txns;
	    _make_secure = target_secure;
	}
	
	@Override
	public IStatus execute( IProgressMonitor monitor, IAdaptable info ) 
			throws ExecutionException
	{
	    // Every transaction is recorded, including ones already at the target, so undo writes
	    // their unchanged value back as well.
	    _was_secure = new HashMap<HttpTransaction, Boolean>();
	    boolean changed = false;
	    for( HttpTransaction txn : _txns_to_change ) {
	        boolean wassecure = txn.isSecure();
	        _was_secure.put(txn, wassecure);
	        if( wassecure != _make_secure ) {
	        		changed = true;
	            txn.setSecure(_make_secure);
	        }
	    }
	    // Redo then iterates over exactly the transactions recorded here instead of the caller's
	    // set.
	    _txns_to_change = _was_secure.keySet();
	    return refreshAndReportStatus( changed );
	}
	
	@Override
	public IStatus redo( IProgressMonitor monitor, IAdaptable info ) 
			throws ExecutionException
	{
	    boolean changed = false;
	    for( HttpTransaction txn : _txns_to_change ) 
	        if( txn.isSecure() != _make_secure ) {
			changed = true;
	            txn.setSecure(_make_secure);
	        }
	    return refreshAndReportStatus( changed );
	}
	
	/**
	 * When nothing changed, for example when all transactions were already secure, the result is
	 * an INFO status rather than OK.
	 */
	private IStatus refreshAndReportStatus( boolean changed )
	{
	    RefreshManager.getInstance().refreshSoon();
	    if( ! changed )
	    		return new Status( 
	    				IStatus.INFO, "com.dalvinia.wpicore", //$NON-NLS-1$
	    				TextFactory.getText("No_Change")); //$NON-NLS-1$
	    return Status.OK_STATUS;
	}
	
	@Override
	public IStatus undo( IProgressMonitor monitor, IAdaptable info ) 
	    throws ExecutionException
	{
	    for( Map.Entry<HttpTransaction, Boolean> entry : _was_secure.entrySet() )
	        entry.getKey().setSecure(entry.getValue());
	    // Undo always reports a change, even if execute changed nothing.
	    return refreshAndReportStatus( true );
	}
	
	private Map<HttpTransaction, Boolean> _was_secure;
	private Set<HttpTransaction> _txns_to_change;
	private final boolean _make_secure;
}
