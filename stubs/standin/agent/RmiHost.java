/*
 * STAND-IN support, for the RMI service of the maker's agent programs (the remote load engine and the
 * server monitoring agent): the RMI registry a stand-in agent program binds its services in, listening
 * on one address of this machine (all of them for the wildcard address), with the services it exports.
 */
package standin.agent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.AlreadyBoundException;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RmiHost implements AutoCloseable {

	public RmiHost(InetAddress address, int port) throws IOException {
		if (System.getProperty("java.rmi.server.hostname") == null && !address.isAnyLocalAddress())
			System.setProperty("java.rmi.server.hostname", address.getHostAddress());
		_factory = (RMIServerSocketFactory) (listen_port -> new ServerSocket(listen_port, 50, address));
		_registry = LocateRegistry.createRegistry(port, null, _factory);
		RUNNING.add(this);
	}

	public void bind(String name, Remote service) throws IOException, AlreadyBoundException {
		_registry.bind(name, UnicastRemoteObject.exportObject(service, 0, null, _factory));
		_services.add(service);
	}

	/** Stops serving: the services and the registry are unexported. */
	public void close() {
		RUNNING.remove(this);
		for (Remote service : _services)
			unexport(service);
		unexport(_registry);
	}

	private static void unexport(Remote object) {
		try {
			UnicastRemoteObject.unexportObject(object, true);
		} catch (NoSuchObjectException e) {
			// already gone
		}
	}

	/** Keeps the exported services reachable (RMI holds them weakly) until they are closed. */
	private static final List<RmiHost> RUNNING = new CopyOnWriteArrayList<RmiHost>();

	private final RMIServerSocketFactory _factory;
	private final Registry _registry;
	private final List<Remote> _services = new ArrayList<Remote>();
}
