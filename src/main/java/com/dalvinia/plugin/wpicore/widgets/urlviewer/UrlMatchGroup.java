/*
 * Tree groups that hold transactions directly, as well as any child groups. Adding or removing a
 * transaction resets the cached image and reports the change through the root's listeners. The
 * image is chosen from the held transactions the next time it is requested. getUrl builds the URL
 * by walking assembleUrl up the parent chain.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.WPImageCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public abstract class UrlMatchGroup extends UrlGroup
{
	protected UrlMatchGroup(UrlGroup parent, String name,
		Map<String, UrlGroup> children)
	{
		super(parent, name, children);
	}
	
	public UrlMatchGroup(UrlGroup parent, String name){
		super(parent, name);
	}
	
	@Override
	protected void addTransaction(HttpTransaction txn){
		_matches.add(txn);
		// Clears the cached image so getImage classifies the transactions again, including the new
		// one.
		_image_set = false;
		
		getRoot().fireTransactionAdded(this, txn);
	}
	
	@Override
	protected boolean removeTransaction(HttpTransaction txn){
		
		if(!_matches.remove(txn))
			return false;
		
		_image_set = false;
		getRoot().fireTransactionRemoved(this, txn);
		// True tells the caller that this group now has no children and no transactions left.
		return isEmpty();
	}

	@Override
	public UrlMatchGroup findTransaction(HttpTransaction txn) {
		// Looks only at this group's own matches, not at its descendants.
		if(_matches.contains(txn))
			return this;
		return null;
	}
	
	@Override
	public boolean isEmpty() {
		if(super.isEmpty() && _matches.isEmpty())
			return true;
		return false;
	}
	
	@Override
	public Set<HttpTransaction> getGroupedTransactions(){
		// Own matches come first, then descendants' matches in child order; the set drops a
		// transaction held at more than one level.
		Set<HttpTransaction> transactions = new LinkedHashSet<HttpTransaction>(getExactMatches());
		for(UrlGroup child : getChildren())
			transactions.addAll(child.getGroupedTransactions());
		
		return transactions;
	}
	
	@Override
	public Image getImage(){
		if(!_image_set){
			String imagename = null;

			if(_matches.isEmpty())
				return null;
			else{
				Iterator<HttpTransaction> it = _matches.iterator();
				
				imagename = TransactionImageClassifier.getImageName(it.next());
				
				// The image is kept only if every direct match classifies to the same name: names
				// "a", "a" keep "a", while "a", "b" end with no image. A null name stops the loop,
				// also with no image.
				while(it.hasNext() && imagename != null){
					String alternate = TransactionImageClassifier.getImageName(it.next());
					if(!imagename.equals(alternate))
						imagename = null;
				}
			}
			
			Image img = null;
			if(imagename != null)
				img = WPImageCache.getInstance().getImage(imagename);
			setImage(img);
		}
		
		return super.getImage();
	}

	public Collection<HttpTransaction> getExactMatches() {
		return Collections.unmodifiableCollection(_matches);
	}
	
	@Override
	public String getUrl() {
		return assembleUrl().toString();
	}
	
	/**
	 * A list keeps the transactions in the order they were added.
	 */
	private final Collection<HttpTransaction> _matches = new LinkedList<HttpTransaction>();
}
