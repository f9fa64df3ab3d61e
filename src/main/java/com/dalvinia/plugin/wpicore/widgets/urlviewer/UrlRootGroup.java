/*
 * Top of a URL group tree, splitting transactions into "http" and "https" children by whether each
 * one is secure. It holds the grouping parameters that path groups read through getRoot, and the
 * listener array that the fire methods notify. Match groups call fireTransactionAdded and
 * fireTransactionRemoved on it. Its assembleUrl starts every URL with an empty builder.
 * createSnapShot builds a standalone tree from one test case.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.ArrayUtils;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.Assert;

public class UrlRootGroup extends UrlGroupContainer
{
	UrlRootGroup(UrlGroupingParameters groupingparams){
		super(null, "Root");
		
		// Path groups read these parameters on each add, so they must not be null.
		Assert.isNotNull(groupingparams);
		
		_grouping_parameters = groupingparams;
	}
	
	@Override
	protected String getChildName(HttpTransaction txn){
		
		String protocol = "http";
		
		if(txn.isSecure())
			protocol = "https";
		
		return protocol;
	}
	
	@Override
	protected UrlGroup createChild(String name){
		
		return new UrlProtocolGroup(this, name);
	}

	@Override
	public Collection<FieldFacade> getFields(){
		return Collections.emptySet();
	}
	
	@Override
	protected StringBuilder assembleUrl(){
		return new StringBuilder(80);
	}

	public UrlGroupingParameters getGroupingParameters() {
		return _grouping_parameters;
	}
	
	public void addGroupListener(UrlGroupListener listener){
		
		if(listener == null)
			throw new NullPointerException("listener");
		
		// A listener receives only events fired after it is added; earlier transactions are not
		// replayed to it.
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}
	
	public void removeGroupListener(UrlGroupListener listener){
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	void fireTransactionAdded(UrlMatchGroup parent, HttpTransaction txn) {
		
		for(UrlGroupListener listener : _listeners)
			listener.transactionAdded(parent, txn);
	}

	void fireGroupAdded(UrlGroup child) {
		
		for(UrlGroupListener listener : _listeners)
			listener.groupAdded(child);
	}
	
	void fireTransactionRemoved(UrlMatchGroup parent, HttpTransaction txn) {
		
		for(UrlGroupListener listener : _listeners)
			listener.transactionRemoved(parent, txn);
	}

	void fireGroupRemoved(UrlGroup child) {
		
		for(UrlGroupListener listener : _listeners)
			listener.groupRemoved(child);
	}

	private final UrlGroupingParameters _grouping_parameters;
	
	private UrlGroupListener[] _listeners = new UrlGroupListener[0]; 
	
	public static UrlRootGroup createSnapShot(HTTPTestCase testcase, UrlGroupingParameters params){
		
		UrlRootGroup root = new UrlRootGroup(params);
		
		TransactionIterator ti = new TransactionIterator(testcase);
		// Seeks to the beginning and then adds every transaction the iterator returns. The new
		// root has no listeners yet, so building it notifies no one.
		ti.seekToBeginningOfTestcase();
		while(ti.next()){
			root.addTransaction(ti.getTransaction());
		}
		
		return root;
	}
}
