/*
 * Match backed directly by a transaction selection. Each getter delegates at call time, so it
 * reflects the selection's current state.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

/**
 * InterceptMatch where the selection is known
 *
 */
public class SelectionMatch extends ContentRequestInterceptMatch{

	public SelectionMatch(iTransactionSelection selection){
		// Rejects null at construction, so later getters can dereference the selection without
		// checks.
		if(selection == null)
			throw new NullPointerException("selection");
		_selection = selection;
	}
	
	public HttpRequest getRequest(){
		return _selection.getRequest();
	}
	
	public HttpResponse getResponse(){
		return _selection.getResponse();
	}
	
	public boolean isSecure(){
		return _selection.getTransaction().isSecure();
	}
	
	private final iTransactionSelection _selection;
}
