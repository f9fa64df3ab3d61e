package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class UrlQueryGroup extends UrlMatchGroup
{
	public UrlQueryGroup(UrlPathGroup parent, String name){
		super(parent, name, Collections.<String,UrlGroup>emptyMap());
	}
	
	@Override
	protected UrlGroup createChild(String name){
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Collection<UrlGroup> getChildren(){
		return Collections.emptySet();
	}
	
	@Override
	public Collection<FieldFacade> getFields(){
		
		Set<HttpTransaction> transactions = getGroupedTransactions();
		List<FieldFacade> results = new ArrayList<FieldFacade>(transactions.size());
		// Collects the QUERY part of each transaction's path-and-query component.
		for(HttpTransaction txn : transactions){
			
			FieldFacade pathquery = new HttpRequestFieldFacade(txn)
				.getUrl()
				.getComponents()
				.get("PATHQUERY");
			FieldFacade query = ((ComponentFieldFacade)pathquery)
				.getComponents()
				.get("QUERY");
			
			results.add(query);
		}
		
		return results;
	}
	
	@Override
	protected StringBuilder assembleUrl(){
		
		return getParent().assembleUrl().append(getName());
	}
}
