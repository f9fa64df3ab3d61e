/*
 * Declares a parsed URL whose parts can be read, turned into an HttpUrl or external string,
 * resolved against a relative reference, and released with dispose.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpUrl;

import java.net.MalformedURLException;

public interface UrlParser {

	public int getPort();

	public String getHost();

	public String getPathAndQuery();

	public String getPath();

	public String getQuery();

	public String getProtocol();

	public String toExternalForm();

	public HttpUrl asHttpUrl();

	public UrlParser resolve(String relative_ref) throws MalformedURLException;

	public void dispose();
	
}
