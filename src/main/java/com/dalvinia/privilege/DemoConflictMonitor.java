/*
 * One daemon thread sends and receives UDP datagrams on a fixed port. It announces this
 * installation's demo id at most once per period, and between announcements it waits on receive
 * with the period as its timeout. Each message received is checked against the current id and
 * mode, and listeners are told of a match from a foreign address. The socket is bound when the
 * singleton is first requested, and a bind failure reaches that caller as a SocketException.
 */
package com.dalvinia.privilege;

import com.webperfcenter.util.Debug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * While the product runs unlicensed, announces its demo installation on the local network and
 * listens for the announcements of others; the same demo installation announced from another
 * address is a conflict.
 */
public class DemoConflictMonitor {

	private static final int PORT = 17443;
	/**
	 * One minute, used both as the announcement period and as the receive timeout, so the loop
	 * wakes at least that often.
	 */
	private static final long ANNOUNCE_PERIOD = 60L * 1000L;
	private static final String MESSAGE_PREFIX = "DEMO ";
	/** Setting naming the (broadcast) address the announcements go to; this machine by default. */
	public static final String ANNOUNCE_ADDRESS_PROPERTY = "wpi.demo.announce.address";

	/**
	 * Set lazily under the class lock; a failed construction leaves it null, so a later call tries
	 * the bind again.
	 */
	private static DemoConflictMonitor INSTANCE;

	private final List<DemoConflictListener> _listeners = new CopyOnWriteArrayList<DemoConflictListener>();
	private final DatagramSocket _socket;

	private DemoConflictMonitor() throws SocketException {
		_socket = new DatagramSocket(PORT);
		_socket.setBroadcast(true);
		_socket.setSoTimeout((int) ANNOUNCE_PERIOD);
		// The thread starts inside the constructor, so run may begin before INSTANCE is assigned;
		// it only uses fields already set above.
		Thread thread = new Thread(this::run, "Demo Conflict Monitor");
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized DemoConflictMonitor getInstance() throws SocketException {
		if (INSTANCE == null)
			INSTANCE = new DemoConflictMonitor();
		return INSTANCE;
	}

	public void addDemoConflictListener(DemoConflictListener listener) {
		_listeners.add(listener);
	}

	private void run() {
		byte[] buffer = new byte[256];
		long next_announcement = 0;
		while (!_socket.isClosed()) {
			try {
				if (System.currentTimeMillis() >= next_announcement) {
					announce();
					next_announcement = System.currentTimeMillis() + ANNOUNCE_PERIOD;
				}
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				// Blocks for at most ANNOUNCE_PERIOD; a timeout goes to the catch below, and the
				// loop then checks again whether to announce.
				_socket.receive(packet);
				String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
				// The thread's own announcements come back too, to localhost by default, and
				// isConflict filters them out.
				if (isConflict(message, packet.getAddress()))
					for (DemoConflictListener listener : _listeners)
						listener.demoConflictDetected(packet.getAddress().getHostAddress());
			}
			catch (SocketTimeoutException e) {
				// time to announce again
			}
			catch (IOException e) {
				// Any other I/O failure, including a closed socket or an unresolvable announce
				// address, ends the thread; nothing restarts it.
				Debug.log.out("DemoConflictMonitor stopped", e);
				return;
			}
		}
	}

	private boolean inDemo() {
		return ApplicationMode.getInstance().getBestLicensedMode() == ApplicationMode.Mode.DEMO;
	}

	boolean isConflict(String message, InetAddress from) throws SocketException {
		if (!message.startsWith(MESSAGE_PREFIX) || !inDemo())
			return false;
		String id = message.substring(MESSAGE_PREFIX.length()).trim();
		return id.equals(DemoStatus.waitForInstance().getInstallationId()) && NetworkInterface.getByInetAddress(from) == null;
	}

	private void announce() throws IOException {
		if (!inDemo())
			return;
		byte[] message = (MESSAGE_PREFIX + DemoStatus.waitForInstance().getInstallationId()).getBytes(StandardCharsets.UTF_8);
		// The address is resolved again on each announcement, so a change to the property takes
		// effect at the next period.
		InetAddress to = InetAddress.getByName(System.getProperty(ANNOUNCE_ADDRESS_PROPERTY, "localhost"));
		_socket.send(new DatagramPacket(message, message.length, to, PORT));
	}
}
