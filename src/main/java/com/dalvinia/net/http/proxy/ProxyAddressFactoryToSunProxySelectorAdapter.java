package com.dalvinia.net.http.proxy;

public class ProxyAddressFactoryToSunProxySelectorAdapter extends java.net.ProxySelector {
	public java.util.List<java.net.Proxy> select(java.net.URI uri) { return null; }
	public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException ioe) { }
}
