/*
 * Exercises a remote engine configuration against a RemoteEngineStandIn listening on a free
 * loopback port, whose installation directory holds a version file. With no licence granting
 * remote engines, enable() is refused with the localised message and leaves the engine disabled
 * and unconnected, while connectAndEnable() connects, reads the version and lets files be fetched
 * through the engine monitor. A port that nobody answers makes connectAndEnable() fail and the
 * configuration stay disabled. The workspace property is pointed at the temporary directory before
 * each test and put back afterwards.
 */
package com.webperfcenter.trainer.controller.engines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import java.nio.file.Path;

import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.Version;
import com.webperfcenter.util.TextFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.RemoteEngineStandIn;

class RemoteEngineConfigurationTest
{
	@TempDir
	Path _dir;

	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		// System.setProperty returns the value the property had before, or null if it had none;
		// restore() uses it to put back exactly what was there.
		_workspace = System.setProperty("wpicore.workspace", _dir.resolve("workspace").toString());
	}

	@AfterEach
	void restore()
	{
		// A null previous value means the property was unset, so it is cleared rather than set to
		// an empty value.
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	static int freePort() throws IOException
	{
		// Binding to port 0 on the loopback lets the system choose an unused port; the socket
		// closes when the try block ends, leaving only the number to hand on.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/** Writes the version file of the engine stand-in's installation. */
	static void installVersion(File home, String version) throws IOException
	{
		// new File(parent, child) appends the version file's absolute path beneath home/files, so
		// the installation holds the file at the same path it has on this machine.
		File file = new File(new File(home, "files"), UtilsClasspath.VERSION_FILE.getFile().getAbsolutePath());
		// The parent directories must exist before writeString, which does not create them.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), version + "\n");
	}

	@Test
	void aRemoteEngineTickedWithoutALicenceIsRefusedAndIsConnectedBehindTheGate() throws Exception
	{
		// no licence or subscription grants remote engines here: enable() stops at this gate
		assertFalse(PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed());

		int port = freePort();
		File home = _dir.resolve("engine").toFile();
		try (RemoteEngineStandIn stand_in = RemoteEngineStandIn.start(InetAddress.getLoopbackAddress(), port, home))
		{
			installVersion(home, "3.2");
			// The configuration comes from the shared manager, so it must be removed in the
			// finally block below or it stays registered for later tests.
			RemoteEngineConfiguration config = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", port));
			try
			{
				// ticked in the Engines view: refused, and never connected
				IllegalStateException refused = assertThrows(IllegalStateException.class, config::enable);
				// The refusal carries the licence text, which is what the Engines view shows when
				// the box is ticked.
				assertEquals(TextFactory.getText("AddEngine.cloud_requires_license"), refused.getMessage());
				assertFalse(config.isEnabled());
				assertNull(config.getVersion());

				config.connectAndEnable();

				assertTrue(config.isEnabled());
				assertEquals(new Version("3.2"), config.getVersion());
				// an engine's file not made yet (e.g. its interface configuration) arrives as no file
				assertFalse(config.getMonitor().getEngine().downloadFile(new SimpleFilePath(_dir.resolve("none.txt").toFile())).getFile().exists());
			}
			finally
			{
				// Runs even when an assertion fails, so the manager never keeps this engine after
				// the test.
				EngineConfigurationManager.INSTANCE.removeConfiguration(config);
			}
		}
	}

	@Test
	void anEngineThatDoesNotAnswerStaysDisabled() throws Exception
	{
		// freePort() returns a port whose socket is already closed, so nothing answers there.
		RemoteEngineConfiguration config = new RemoteEngineConfiguration(new HostPort("127.0.0.1", freePort()));

		// The failed connection surfaces as an IOException, and the configuration must not be
		// marked enabled on the way.
		assertThrows(IOException.class, config::connectAndEnable);
		assertFalse(config.isEnabled());
	}
}
