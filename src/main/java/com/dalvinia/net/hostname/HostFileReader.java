package com.dalvinia.net.hostname;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.webperfcenter.trainer.model.SystemProperties;

/**
 * A hosts file ("address name [alias...]" lines, '#' comments): the system's, until the user
 * makes the tool's own copy (the destination), which is then read instead.
 */
public class HostFileReader {

	/** The hosts file the tool's host name resolution uses. */
	public static final HostFileReader HOSTS_FILE = new HostFileReader(systemHostsFile(),
		new File(SystemProperties.getPreferencesFile("hosts")));

	private static File systemHostsFile() {
		String root = System.getenv("SystemRoot");
		if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows") && root != null)
			return new File(root, "System32\\drivers\\etc\\hosts");
		return new File("/etc/hosts");
	}

	public HostFileReader(File system_source, File destination) {
		_system_source = system_source;
		_destination = destination;
	}

	/** The tool's own copy, which the user edits. */
	public File getDestination() {
		return _destination;
	}

	/** The file read: the tool's copy once it exists, else the system's. */
	public File getSource() {
		return _destination.isFile() ? _destination : _system_source;
	}

	/**
	 * Makes the tool's copy, from the system's file (empty when there is none), unless it exists;
	 * from then on it is the one read.
	 */
	public void makeDestinationIntoSource() throws IOException {
		if (_destination.isFile())
			return;
		File folder = _destination.getAbsoluteFile().getParentFile();
		if (folder != null && !folder.isDirectory() && !folder.mkdirs())
			throw new IOException("unable to create " + folder);
		if (_system_source.isFile())
			Files.copy(_system_source.toPath(), _destination.toPath());
		else
			Files.write(_destination.toPath(), new byte[0]);
	}

	/** The addresses of each name (lower case) the file lists, in file order; empty without a file. */
	public Map<String, List<InetAddress>> read() throws IOException {
		Map<String, List<InetAddress>> hosts = new HashMap<String, List<InetAddress>>();
		File source = getSource();
		if (!source.isFile())
			return hosts;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(source), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int hash = line.indexOf('#');
				if (hash >= 0)
					line = line.substring(0, hash);
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 2 || !isAddressLiteral(fields[0]))
					continue;
				InetAddress address;
				try {
					address = InetAddress.getByName(fields[0]);
				} catch (UnknownHostException e) {
					continue;
				}
				for (int i = 1; i < fields.length; i++) {
					String name = fields[i].toLowerCase(Locale.ROOT);
					List<InetAddress> list = hosts.get(name);
					if (list == null)
						hosts.put(name, list = new ArrayList<InetAddress>());
					list.add(InetAddress.getByAddress(fields[i], address.getAddress()));
				}
			}
		}
		return hosts;
	}

	/** True for an IPv4 or IPv6 address written as numbers, so that no lookup is made for it. */
	static boolean isAddressLiteral(String text) {
		return text.matches("\\d{1,3}(\\.\\d{1,3}){3}") || (text.contains(":") && text.matches("[0-9A-Fa-f:.%a-zA-Z]+"));
	}

	private final File _system_source;
	private final File _destination;
}
