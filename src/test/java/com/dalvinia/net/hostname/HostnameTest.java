/*
 * Checks HostFileReader with a system hosts file and a copy under prefs. The reader reads the
 * system file until makeDestinationIntoSource switches it to the copy, and read() maps each host
 * name to its addresses. Once the copy is overwritten with one entry, only that entry is read.
 */
package com.dalvinia.net.hostname;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostnameTest {

	@Test
	void theToolsCopyOfTheHostsFileIsMadeAndRead(@TempDir Path dir) throws Exception {
		File system = dir.resolve("hosts").toFile();
		Files.write(system.toPath(), Arrays.asList("# comment", "10.1.2.3  shop.test www.shop.test # alias", "not-an-address foo"),
			StandardCharsets.UTF_8);
		HostFileReader reader = new HostFileReader(system, dir.resolve("prefs/hosts").toFile());
		assertEquals(system, reader.getSource());

		// The first call creates the destination and makes it the source. The copy is then
		// overwritten and the call repeated with the destination already in place.
		reader.makeDestinationIntoSource();
		assertEquals(reader.getDestination(), reader.getSource());
		Files.write(reader.getDestination().toPath(), Arrays.asList("10.9.9.9 shop.test"), StandardCharsets.UTF_8);
		reader.makeDestinationIntoSource();

		Map<String, List<InetAddress>> hosts = reader.read();
		assertEquals(1, hosts.size());
		assertEquals("10.9.9.9", hosts.get("shop.test").get(0).getHostAddress());
	}
}
