/*
 * Groups transactions by one URL path segment, whose index is _path_segment. addTransaction,
 * removeTransaction and findTransaction share one routing rule. A URL whose segment count is
 * exactly one more than this index ends here: this group holds it, and a "?"+query child also
 * holds it if the URL has a query. Any other URL goes to the child named after the next segment.
 * For example, a URL with three segments passes from the host group (-1) through segments 0 and 1
 * to the group for segment 2.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.trainer.playback.fields.ComponentFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.ListFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class UrlPathGroup extends UrlMatchGroup
{
	public UrlPathGroup(UrlGroup parent, String name, int path){
		super(parent, name);
		_path_segment = path;
	}
	
	@Override
	protected void addTransaction(HttpTransaction txn){
		
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		
		
		if(url.getNumberPathSegments() - _path_segment == 1){
			// group as child of the last path segment, under its query string
			String query = url.getQuery();
			if(query != null){
				getChild("?" + query).addTransaction(txn);
				// When paths should not match queries, only the query child holds the transaction.
				if(!getRoot().getGroupingParameters().getPathsMatchQueries())
					return;
			}
			
			super.addTransaction(txn);
		}
		else{
			getChild(url.getPathSegment(_path_segment + 1)).addTransaction(txn);
		}
	}
	
	@Override
	protected boolean removeTransaction(HttpTransaction txn){
		
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		
		if(url.getNumberPathSegments() - _path_segment == 1){
			boolean remove = false;
			String query = url.getQuery();
			if(query != null){
				// Uses the same child name as addTransaction, so the transaction is removed where
				// it was added.
				remove = removeTransactionFromChild("?"+query, txn);
			}
			
			if(remove || super.removeTransaction(txn)){
				return true;
			}
			else{
				return false;
			}
		}
		else{
			return removeTransactionFromChild(url.getPathSegment(_path_segment + 1), txn);
		}
	}
	
	@Override
	public UrlMatchGroup findTransaction(HttpTransaction txn) {
		
		HttpUrl url = txn.getRequest().getRequestLine().getUrl();
		
		if(url.getNumberPathSegments() - _path_segment == 1){
			String query = url.getQuery();
			// The query child is checked first, so a transaction with a query resolves to its
			// query group even if this group also holds it.
			if(query != null){
				// Reads the children map directly, so a lookup never creates groups.
				UrlGroup querychild = _children.get(("?" + query));
				if(querychild != null){
					UrlMatchGroup matched = querychild.findTransaction(txn);
					if(matched != null)
						return matched;
				}
			}
			
			return super.findTransaction(txn);
		}
		else{
			UrlGroup nextpath = _children.get(url.getPathSegment(_path_segment + 1));
			if(nextpath == null)
				return null;
			return nextpath.findTransaction(txn);
		}
	}
	
	@Override
	protected UrlGroup createChild(String name){
		
		// Only query names start with "?", since addTransaction adds that prefix; path children
		// sit one segment deeper.
		if(name.startsWith("?"))
			return new UrlQueryGroup(this, name);
		else
			return new UrlPathGroup(this, name, _path_segment + 1);
	}
	
	@Override
	public Collection<FieldFacade> getFields(){

		Set<HttpTransaction> transactions = getGroupedTransactions();
		List<FieldFacade> results = new ArrayList<FieldFacade>(transactions.size());
		for(HttpTransaction txn : getGroupedTransactions()){
			FieldFacade pathquery = new HttpRequestFieldFacade(txn)
				.getUrl()
				.getComponents()
				.get("PATHQUERY");
			FieldFacade path = ((ComponentFieldFacade)pathquery)
				.getComponents()
				.get("PATH");
			List<? extends FieldFacade> pathelements = ((ListFieldFacade)path).getChildren();
			
			// Takes the path element at this group's own index from each transaction's PATH list.
			results.add(pathelements.get(_path_segment));
		}
		
		return results;
	}
	
	@Override
	protected StringBuilder assembleUrl(){
		
		UrlGroup parent = getParent();
		
		StringBuilder buf = parent.assembleUrl();
		String name = getName();
		
		if(parent instanceof UrlPathGroup && !"/".equals(name))
			buf.append('/');
		
		return buf.append(name);
	}

	private final int _path_segment;
}
