package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A host and a port, as the user wrote them (the name is not resolved).
 */
public class HostPort implements Comparable<HostPort>, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/** @throws IllegalArgumentException for an empty or bad host name, or a port outside 1-65535 */
	public HostPort(String host, int port) {
		if (port < 1 || port > 65535)
			throw new IllegalArgumentException("port out of range: " + port);
		_host = new HostName(host);
		_port = port;
	}

	public HostName getHostName() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	/** The socket addresses of every address the host resolves to; empty when it doesn't resolve. */
	public Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver resolver) {
		try {
			Set<InetSocketAddress> addresses = new LinkedHashSet<InetSocketAddress>();
			for (InetAddress address : resolver.getAddresses(_host.getDisplayName()))
				addresses.add(new InetSocketAddress(address, _port));
			return addresses;
		} catch (UnknownHostException e) {
			return Collections.emptySet();
		}
	}

	@Override
	public int compareTo(HostPort other) {
		int c = _host.compareTo(other._host);
		return c != 0 ? c : Integer.compare(_port, other._port);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof HostPort && compareTo((HostPort)obj) == 0;
	}

	@Override
	public int hashCode() {
		return _host.hashCode() * 31 + _port;
	}

	@Override
	public String toString() {
		return _host + ":" + _port;
	}

	private final HostName _host;
	private final int _port;
}
