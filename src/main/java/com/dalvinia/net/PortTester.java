package com.dalvinia.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Finds local ports a server can listen on.
 */
public class PortTester {

	/**
	 * The first port, from the given one up, that starts a run of <var>count</var> free
	 * consecutive ports; -1 when there is none below 65536.
	 */
	public static int findAvailableServerPorts(int first, int count) {
		for (int port = Math.max(1, first); port + count - 1 <= 65535; port++) {
			int free = 0;
			while (free < count && isAvailable(port + free))
				free++;
			if (free == count)
				return port;
			port += free;
		}
		return -1;
	}

	/** True when a server socket can be opened on the port of this machine. */
	public static boolean isAvailable(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			socket.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
