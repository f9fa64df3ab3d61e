package com.dalvinia.net;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;

/**
 * The local addresses virtual users send from (IP aliasing). The detection file lists the
 * addresses the machine has; the configuration file, the ones chosen (one address a line). With
 * none chosen, every address of the machine is used.
 */
public class NetworkAddressFactory {

	public static final IFilePath INTERFACE_DETECTION_FILE = new SimpleFilePath(new File(SystemProperties.getPreferencesFile("detected_interfaces.txt")));
	public static final IFilePath INTERFACE_CONFIGURATION_FILE = new SimpleFilePath(new File(SystemProperties.getPreferencesFile("configured_interfaces.txt")));

	private static List<InetAddress> _configured = Collections.emptyList();

	static {
		try {
			saveConfiguration(toText(detectInterfaces()), INTERFACE_DETECTION_FILE.getFile());
		} catch (IOException e) {
			Debug.log.out("NetworkAddressFactory - unable to write " + INTERFACE_DETECTION_FILE, e);
		}
		loadConfigurationFile();
	}

	/** The addresses of the machine's interfaces that are up, loopback excluded. */
	static List<InetAddress> detectInterfaces() {
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback())
					continue;
				addresses.addAll(Collections.list(nif.getInetAddresses()));
			}
		} catch (SocketException e) {
			Debug.log.out("NetworkAddressFactory - unable to list the network interfaces", e);
		}
		return addresses;
	}

	private static List<String> toText(List<InetAddress> addresses) {
		List<String> text = new ArrayList<String>();
		for (InetAddress address : addresses)
			text.add(address.getHostAddress());
		return text;
	}

	/** The addresses in the file, one a line, blank lines and '#' comments skipped. */
	public static Set<String> readConfiguration(File file) throws IOException {
		Set<String> addresses = new LinkedHashSet<String>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				addresses.add(line);
		}
		return addresses;
	}

	/** @param addresses the chosen addresses; null (the OS choice) chooses none, so every address is used */
	public static void saveConfiguration(Collection<String> addresses, File file) throws IOException {
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new IOException("unable to create " + folder);
		Files.write(file.toPath(), addresses != null ? addresses : Collections.<String>emptyList(), StandardCharsets.UTF_8);
	}

	/** Reads the chosen addresses again; an address that doesn't parse is skipped. */
	public static synchronized void loadConfigurationFile() {
		List<InetAddress> configured = new ArrayList<InetAddress>();
		File file = INTERFACE_CONFIGURATION_FILE.getFile();
		if (file.isFile()) {
			try {
				for (String text : readConfiguration(file)) {
					try {
						configured.add(InetAddress.getByName(text));
					} catch (UnknownHostException e) {
						Debug.log.out("NetworkAddressFactory - not an address: " + text, e);
					}
				}
			} catch (IOException e) {
				Debug.log.out("NetworkAddressFactory - unable to read " + file, e);
			}
		}
		_configured = configured;
	}

	/** The addresses to send from: the chosen ones, else all of the machine's. */
	public static synchronized List<InetAddress> getNetworkInterfaces() {
		if (!_configured.isEmpty())
			return new ArrayList<InetAddress>(_configured);
		return detectInterfaces();
	}
}
