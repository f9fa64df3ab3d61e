/*
 * Holds the default HTTP and HTTPS ports and builds an explicit host:port string from a Host-style
 * value through HostHeaderParser.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.HostHeaderParser;

public class HttpConstants {

	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;

	/** "host:port", with the scheme's default port added when none is named. */
	public static String makeHostPortExplicit(String hostport, boolean secure) {
		return HostHeaderParser.getHost(hostport) + ":" + HostHeaderParser.getPort(hostport, secure);
	}
}
