/*
 * Finds the colon that starts a port, if there is one, and splits host and port at it; with no
 * port, the port defaults by scheme.
 */
package com.dalvinia.net.http.parsing;

/**
 * Splits a Host header value ("host", "host:port", "[v6addr]:port").
 */
public class HostHeaderParser {

	public static String getHost(String hostport) {
		if (hostport == null)
			return null;
		hostport = hostport.trim();
		int colon = portColon(hostport);
		return colon < 0 ? hostport : hostport.substring(0, colon);
	}

	/** The port named, else the default port of the scheme (443 when secure, else 80). */
	public static int getPort(String hostport, boolean secure) {
		int colon = portColon(hostport.trim());
		if (colon < 0)
			return secure ? 443 : 80;
		// A port that isn't a decimal number throws NumberFormatException.
		return Integer.parseInt(hostport.trim().substring(colon + 1));
	}

	private static int portColon(String hostport) {
		int colon = hostport.lastIndexOf(':');
		// For "[::1]:8080" the last colon comes after "]", so the host is "[::1]" and the port is
		// 8080. For "[::1]" the "]" comes after the last colon, so there is no port.
		if (colon < 0 || hostport.indexOf(']') > colon)
			return -1;
		// an IPv6 address without brackets has several colons and no port
		if (hostport.indexOf(':') != colon && !hostport.startsWith("["))
			return -1;
		return colon;
	}
}
