/*
 * Groups transactions by host under a protocol group. A path index of -1 makes UrlPathGroup send a
 * URL's first path segment, index 0, to its children, and keep directly only URLs with no path
 * segments.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.graphics.Image;

public class UrlHostGroup extends UrlPathGroup
{
	public UrlHostGroup(UrlGroup parent, String name)
	{
		super(parent, name, -1);
	}
	
	@Override
	public Image getImage(){
		if(!_image_set)
			setImage(WPImageCache.getInstance().getImage("ServersView.gif"));
		return super.getImage();
	}
	
	/**
	 * Collects the HOSTPORT URL component of every transaction in this group and its descendants.
	 */
	@Override
	public Collection<FieldFacade> getFields(){
		
		Set<HttpTransaction> transactions = getGroupedTransactions();
		List<FieldFacade> results = new ArrayList<FieldFacade>(transactions.size());
		for(HttpTransaction txn : getGroupedTransactions()){
			FieldFacade hostport = new HttpRequestFieldFacade(txn)
				.getUrl()
				.getComponents()
				.get("HOSTPORT");
			results.add(hostport);
		}
		
		return results;
	}
	
	@Override
	public String getUrl() {
		// A host group gives no URL of its own.
		return null;
	}
}
