package com.dalvinia.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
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
	void theOsChoiceIsSavedAsNoChosenAddress() throws Exception
	{
		File file = _dir.resolve("engine/configured_interfaces.txt").toFile();
		NetworkAddressFactory.saveConfiguration(List.of("127.0.0.1"), file);

		// the IP aliasing page hands null for its "OS choice"
		NetworkAddressFactory.saveConfiguration(null, file);

		assertTrue(file.isFile());
		assertEquals(0, NetworkAddressFactory.readConfiguration(file).size());
	}
}
