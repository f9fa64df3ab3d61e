/*
 * Opens an agent's RMI registry, either directly or through a SOCKS proxy, and fetches a named
 * service from it. readVersion uses an agent's application control to download the agent's version
 * file and parse it. Both methods are static and keep no state between calls.
 */
package com.dalvinia.agent;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.util.Version;
import com.webperfcenter.util.Debug;

/**
 * Reaches the services a remote agent (load engine or server monitoring agent) binds in the RMI
 * registry at its address and port.
 */
public class AgentRegistry {

	private AgentRegistry() {
	}

	/**
	 * Looks up a service of the agent.
	 * @param proxy the SOCKS proxy the registry is reached through, or null (or a direct one) for none
	 */
	public static Remote lookup(String host, int port, Proxy proxy, String name) throws IOException, NotBoundException {
		Registry registry;
		// A null or DIRECT proxy uses the default socket factory; any other proxy gets a factory
		// that opens every registry connection through it.
		if (proxy == null || proxy.type() == Proxy.Type.DIRECT)
			registry = LocateRegistry.getRegistry(host, port);
		else
			registry = LocateRegistry.getRegistry(host, port, (proxy_host, proxy_port) -> {
				Socket socket = new Socket(proxy);
				// The address is left unresolved, so the proxy resolves the agent's host name, not
				// this machine.
				socket.connect(InetSocketAddress.createUnresolved(proxy_host, proxy_port));
				return socket;
			});
		return registry.lookup(name);
	}

	/** The version the agent's version file names, or null when the agent has none. */
	public static Version readVersion(IAgentApplication agent) {
		SerializableFile file = null;
		try {
			file = agent.downloadFile(UtilsClasspath.VERSION_FILE);
			String text = new String(Files.readAllBytes(file.getFile().toPath()), StandardCharsets.UTF_8).trim();
			// A file that is blank after trimming counts as no version.
			return text.isEmpty() ? null : new Version(text);
		} catch (Exception e) {
			Debug.log.out("AgentRegistry.readVersion() - no version from the agent: " + e);
			return null;
		} finally {
			// The downloaded copy's temporary files are removed whether parsing succeeded or
			// failed.
			if (file != null)
				file.cleanupTemporaryFiles();
		}
	}
}
