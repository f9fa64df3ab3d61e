package com.dalvinia.plugin.wpicore.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dalvinia.agent.AgentRegistry;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.engine.RemoteEngineStandIn;

class AgentUpgraderTest
{
	@TempDir
	Path _dir;

	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		_workspace = System.setProperty("wpicore.workspace", _dir.resolve("workspace").toString());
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
	void anOutdatedRemoteEngineIsSentTheProgramAndItsVersion() throws Exception
	{
		assertFalse(PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed());
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = socket.getLocalPort();
		}
		File home = _dir.resolve("engine").toFile();
		File store = new File(home, "files");
		try (RemoteEngineStandIn stand_in = RemoteEngineStandIn.start(InetAddress.getLoopbackAddress(), port, home))
		{
			writeVersion(new File(store, UtilsClasspath.VERSION_FILE.getFile().getAbsolutePath()), "0.0.0.1");
			// behind the licence gate, as the add-engine dialog connects the engine after its check
			final RemoteEngineConfiguration engine = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", port));
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			Runnable closer = new Runnable()
			{
				public void run()
				{
					for (Shell open : display.getShells())
						if (open != shell)
							open.close();
					display.timerExec(100, this);
				}
			};
			try
			{
				engine.enable();
				display.timerExec(100, closer);
				IStatus status = new BackgroundAgentUpgrader(List.<RemoteAgentConfiguration>of(engine), shell).run(new NullProgressMonitor());

				assertTrue(status.isOK(), status.toString());
				assertEquals(SystemProperties.getInstance().getEngineVersion(), AgentRegistry.readVersion(engine.getApplicationControl()));
				assertTrue(new File(store, UtilsClasspath.JAR_FILE.getFile().getAbsolutePath()).exists());
			}
			finally
			{
				display.timerExec(-1, closer);
				shell.dispose();
				EngineConfigurationManager.INSTANCE.removeConfiguration(engine);
			}
		}
	}

	private static void writeVersion(File file, String version) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), version + "\n");
	}
}
