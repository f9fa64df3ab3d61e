/*
 * Declares a lookup that turns a parsed page request and a node into a match.
 */
package com.dalvinia.plugin.wpicore.content;

public interface ContentRequestIntercept
{
	public ContentRequestInterceptMatch findTransaction(UrlParser page_request, LazyContentIntercept node);
}
