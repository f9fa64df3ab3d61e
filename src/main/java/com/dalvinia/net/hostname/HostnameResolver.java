package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Finds the addresses of a host name. */
public interface HostnameResolver {

	/** The host's addresses; at least one. */
	InetAddress[] getAddresses(String hostname) throws UnknownHostException;
}
