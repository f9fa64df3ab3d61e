/*
 * Saves an address choice to the interface configuration file, reloads it, and checks which local
 * addresses NetworkAddressFactory sends from. A list means exactly those addresses; null means all
 * detected interfaces. The workspace property moves into a temp folder per test and is put back
 * afterwards. The configuration file's old content is written back, or the file is deleted,
 * followed by a reload so the static state matches the file again.
 */
package com.dalvinia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkAddressFactoryTest
{
	@TempDir
	Path _dir;

	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		_workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void theLocalEngineSendsFromTheChosenAddressesAndFromAllAfterTheOsChoice() throws Exception
	{
		// as the IP aliasing page applies a choice to the local engine
		File file = NetworkAddressFactory.INTERFACE_CONFIGURATION_FILE.getFile();
		// null records that no file existed, so cleanup deletes the file the test wrote instead of
		// writing content back.
		byte[] saved = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		try
		{
			NetworkAddressFactory.saveConfiguration(List.of("127.0.0.1"), file);
			NetworkAddressFactory.loadConfigurationFile();
			assertEquals(List.of(InetAddress.getByName("127.0.0.1")), NetworkAddressFactory.getNetworkInterfaces());

			// the page hands null for its "OS choice"
			NetworkAddressFactory.saveConfiguration(null, file);
			NetworkAddressFactory.loadConfigurationFile();
			assertEquals(NetworkAddressFactory.detectInterfaces(), NetworkAddressFactory.getNetworkInterfaces());
		}
		finally
		{
			if (saved != null)
				Files.write(file.toPath(), saved);
			else
				file.delete();
			// Reloading after the file is restored drops the test's choice from the factory's
			// loaded configuration.
			NetworkAddressFactory.loadConfigurationFile();
		}
	}
}
