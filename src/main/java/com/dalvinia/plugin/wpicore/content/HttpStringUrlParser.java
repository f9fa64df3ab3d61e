package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpUrl;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parses an HTTP URL directly from a string.
 * 
 *
 */
public class HttpStringUrlParser implements UrlParser
{
	/**
	 * Initializes a new HTTP URL parser from a string.
	 * @param url
	 * @throws MalformedURLException 
	 */
	public HttpStringUrlParser(final String url) throws MalformedURLException
	{
		// Throws for a bad syntax or an unknown protocol.
		_url = new URL(url);
	}
	
	/**
	 * Initializes a new HTTP URL from an existing URL.
	 * @param url
	 * @throws NullPointerException if <code>url</code> is <code>null</code>
	 */
	public HttpStringUrlParser(final URL url)
	{
		if (url == null)
			throw new NullPointerException("url");
		
		_url = url;
	}
	
	public int getPort()
	{
		int port = _url.getPort();
		if (port < 0)
			port = _url.getDefaultPort();
		
		return port;
	}

	public String getHost()
	{
		return _url.getHost();
	}

	public String getPathAndQuery()
	{
		// Path plus query, e.g. "/a/b?x=1".
		return _url.getFile();
	}
	
	public String getPath()
	{
		return _url.getPath();
	}

	public String getQuery()
	{
		return _url.getQuery();
	}
	
	public String getProtocol()
	{
		return _url.getProtocol();
	}
	
	public String toExternalForm()
	{
		return _url.toExternalForm();
	}

	public UrlParser resolve(String target) throws MalformedURLException
	{
		return new HttpStringUrlParser(new URL(_url, target));
	}

	/**
	 * Built once and cached. It shares the lock with dispose, and a call after dispose builds a
	 * new one.
	 */
	public synchronized HttpUrl asHttpUrl()
	{
		if (_http_url == null)
			_http_url = new HttpUrl(_url.toExternalForm());
		
		return _http_url;
	}
	
	public final synchronized void dispose()
	{
		_http_url = null;
	}
	
	public String toString()
	{
		return _url.toString();
	}
	
	private final URL _url;
	private HttpUrl _http_url;
}
