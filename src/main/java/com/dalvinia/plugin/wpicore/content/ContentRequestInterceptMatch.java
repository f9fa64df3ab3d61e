/*
 * Abstract request/response pair whose equality depends on its concrete class, its request, its
 * response and whether it is secure.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.util.Utils;

public abstract class ContentRequestInterceptMatch
{
	public abstract HttpRequest getRequest();
	public abstract HttpResponse getResponse();
	public abstract boolean isSecure();
	
	public int hashCode()
	{
		return getClass().hashCode() ^ Utils.lookupHash(getRequest()) ^ Utils.lookupHash(getResponse());
	}
	
	public boolean equals(Object obj)
	{
		// Requires the exact same class. isSecure is compared here but left out of hashCode, which
		// still gives equal objects equal hashes.
		if(obj == null || obj.getClass() != getClass())
			return false;
		ContentRequestInterceptMatch that = (ContentRequestInterceptMatch)obj;
		if(isSecure() != that.isSecure() || !Utils.equal(getRequest(), that.getRequest()) || !Utils.equal(getResponse(), that.getResponse()))
			return false;
		return true;
	}
}
