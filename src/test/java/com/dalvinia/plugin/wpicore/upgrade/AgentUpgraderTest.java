/*
 * Runs the agent upgrade end to end against servers on loopback ports. A remote engine and a
 * server agent each report an old version, the upgrade job sends them this installation's program,
 * and the test reads back the version they then report. Each test points wpicore.workspace at a
 * temporary folder so that the configuration managers write there, and restores the old value
 * afterwards. Dialogs that the upgrade code opens are closed by a repeating display timer, which
 * collects their titles so a test can check which dialog appeared.
 */
package com.dalvinia.plugin.wpicore.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.dalvinia.agent.AgentRegistry;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.webperfcenter.trainer.controller.engines.BehindTheLicenceGate;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.controller.engines.RemoteEngineConfiguration;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.agent.ServerAgentStandIn;
import standin.engine.RemoteEngineStandIn;

class AgentUpgraderTest
{
	@TempDir
	Path _dir;

	/**
	 * Holds the property's previous value, as returned by System.setProperty. restore puts it
	 * back, or clears the property when there was no previous value.
	 */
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

	private static int freePort() throws IOException
	{
		// Port 0 makes the system pick a free port. The socket is closed on return, so the server
		// started next can bind that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	/** Runs the action on a shell, closing the dialogs it opens; returns their titles. */
	private static List<String> closingDialogs(Consumer<Shell> action)
	{
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		List<String> titles = new ArrayList<String>();
		// Runs every 100 ms on the UI thread. Every shell other than the test's own is treated as
		// a dialog: its title is recorded and the shell is closed. The runnable then schedules
		// itself again.
		Runnable closer = new Runnable()
		{
			public void run()
			{
				for (Shell open : display.getShells())
					if (open != shell)
					{
						titles.add(open.getText());
						open.close();
					}
				display.timerExec(100, this);
			}
		};
		try
		{
			display.timerExec(100, closer);
			// The action runs on the UI thread, so the timer only fires while the action runs the
			// event loop, for example inside the open of a modal dialog.
			action.accept(shell);
			return titles;
		}
		finally
		{
			// A negative delay cancels the pending timer, so the closer stops rescheduling itself
			// once the action is done, even if the action threw.
			display.timerExec(-1, closer);
			shell.dispose();
		}
	}

	/** Runs the upgrade job on the agent, closing the dialog it opens at its end. */
	private static IStatus upgrade(RemoteAgentConfiguration agent)
	{
		// A one-element array lets the lambda store the job's status, because a captured local
		// variable must be effectively final.
		IStatus[] status = new IStatus[1];
		// run is called directly with a NullProgressMonitor, so its status is already set when
		// closingDialogs returns.
		closingDialogs(shell -> status[0] = new BackgroundAgentUpgrader(List.of(agent), shell).run(new NullProgressMonitor()));
		return status[0];
	}

	@Test
	void anOutdatedRemoteEngineIsSentTheProgramAndItsVersion() throws Exception
	{
		// The test expects no remote engine privilege here, which is why the engine is enabled
		// through BehindTheLicenceGate below.
		assertFalse(PrivilegeManager.getInstance().checkRemoteEnginePrivileges().isAllowed());
		int port = freePort();
		File home = _dir.resolve("engine").toFile();
		File store = new File(home, "files");
		try (RemoteEngineStandIn stand_in = RemoteEngineStandIn.start(InetAddress.getLoopbackAddress(), port, home))
		{
			writeVersion(new File(store, UtilsClasspath.VERSION_FILE.getFile().getAbsolutePath()), "0.0.0.1");
			// behind the licence gate of enable()
			final RemoteEngineConfiguration engine = EngineConfigurationManager.INSTANCE.getRemoteEngineConfiguration(new HostPort("127.0.0.1", port));
			try
			{
				BehindTheLicenceGate.enable(engine);
				IStatus status = upgrade(engine);

				assertTrue(status.isOK(), status.toString());
				// After the upgrade, the version read through the engine's application control
				// must equal this installation's engine version.
				assertEquals(SystemProperties.getInstance().getEngineVersion(), AgentRegistry.readVersion(engine.getApplicationControl()));
				// The program jar must have arrived at the same mirrored path under the store.
				assertTrue(new File(store, UtilsClasspath.JAR_FILE.getFile().getAbsolutePath()).exists());
			}
			finally
			{
				// EngineConfigurationManager is a shared singleton, so the engine is removed from
				// it even when an assertion fails.
				EngineConfigurationManager.INSTANCE.removeConfiguration(engine);
			}
		}
	}

	@Test
	void anUpgradedServerAgentIsNoLongerOfferedTheUpgrade() throws Exception
	{
		int port = freePort();
		File home = _dir.resolve("agent").toFile();
		try (ServerAgentStandIn stand_in = ServerAgentStandIn.start(InetAddress.getLoopbackAddress(), port, home))
		{
			// older than this installation's, whatever it is (0.0.0 in the tests)
			writeVersion(new File(home, UtilsClasspath.VERSION_FILE.getFile().getName()), "-1");
			RemoteAgentServerMonitorConfiguration agent = new RemoteAgentServerMonitorConfiguration(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), null);
			// the Servers view's Upgrade... button, with the agent's row selected
			AgentUpgrader upgrade_option = new AgentUpgrader(() -> new ArrayList<Object>(List.of(agent)));
			// Registering the agent puts it among the manager's configurations. It is removed in
			// finally because the manager is a shared singleton.
			ServerMonitorConfigurationManager.INSTANCE.addConfiguration(agent);
			try
			{
				agent.enable();
				// While the agent reports version -1, the Upgrade option is offered for the
				// selection.
				assertTrue(upgrade_option.canOperateOnSelection());
				// Upgrade... asks to confirm the upgrade (closed here), not to reinstall the agent
				assertEquals(List.of(TextFactory.getText("AgentUpgrader.confirm_upgrade_title")), closingDialogs(upgrade_option::run));
				// The confirmation dialog was closed rather than accepted, so the upgrade job is
				// run directly here and must succeed.
				assertTrue(upgrade(agent).isOK());

				// Once the agent reports the current version, the same selection is no longer
				// offered the upgrade.
				assertFalse(upgrade_option.canOperateOnSelection());
				assertEquals(SystemProperties.getInstance().getEngineVersion(), agent.getVersion());
			}
			finally
			{
				ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(agent);
			}
		}
	}

	private static void writeVersion(File file, String version) throws IOException
	{
		// Creates any missing parent folders first, because Files.writeString does not create
		// them. The version is written with a trailing newline.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), version + "\n");
	}
}
