/*
 * Groups transactions by host under the root's "http" or "https" group. The child name is the
 * URL's host, or the Host header when the request URL has no host, and each child is a
 * UrlHostGroup. It draws a lock icon for "https" and an unlock icon otherwise, and adds the scheme
 * plus "://" to assembled URLs.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.swt.graphics.Image;

public class UrlProtocolGroup extends UrlGroupContainer
{
	public UrlProtocolGroup(UrlRootGroup parent, String name){
		super(parent, name);
	}
	
	@Override
	protected String getChildName(HttpTransaction txn){
		
		HttpRequest request = txn.getRequest();
		HttpUrl url = request.getRequestLine().getUrl();
		String host = url.getHost();
		if(host == null){
			host = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		}
		return host;
	}
	
	@Override
	protected UrlGroup createChild(String name){
		return new UrlHostGroup(this, name);
	}
	
	@Override
	public Image getImage(){
		if(!_image_set){
			String imagename = "unlock.gif";
			if("https".equals(getName()))
				imagename = "lock.gif";
			setImage(WPImageCache.getInstance().getImage(imagename));
		}
		
		return super.getImage();
	}
	
	@Override
	public Collection<FieldFacade> getFields(){
		// The protocol level maps to no request field, so this is always empty.
		return Collections.emptySet();
	}
	
	@Override
	protected StringBuilder assembleUrl(){
		
		return getParent().assembleUrl().append(getName()).append("://");
	}
}
