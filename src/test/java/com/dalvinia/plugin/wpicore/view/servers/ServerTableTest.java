/*
 * Checks that closing a ServerTable after a monitor was removed from
 * ServerMonitorConfigurationManager leaves that monitor out of servermonitors.properties. The
 * workspace property points at a temporary folder, so the preferences file starts fresh in each
 * run. The widgets are built in the view's order, a label, the table, then a composite, and the
 * shell is opened before the provider is attached.
 */
package com.dalvinia.plugin.wpicore.view.servers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.servers.HttpServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.webperfcenter.trainer.model.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerTableTest
{
	@TempDir
	Path _dir;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		System.clearProperty("wpicore.workspace");
	}

	@Test
	void closingTheViewLeavesARemovedMonitorRemoved() throws Exception
	{
		ServerMonitorConfigurationManager manager = ServerMonitorConfigurationManager.INSTANCE;
		// Only the URL is stored; its path removed-status is the marker that the test searches for
		// in the saved file.
		HttpServerMonitorConfiguration config = new HttpServerMonitorConfiguration(new HttpUrl("http://127.0.0.1:9/removed-status"));
		manager.addConfiguration(config);
		// shown between a label and the buttons, as in the view: released there, it crashed in SWT
		Shell shell = new Shell(Display.getDefault());
		new Label(shell, SWT.NONE);
		ServerTable table = new ServerTable(shell, null);
		new Composite(shell, SWT.NONE);
		// The shell is opened before the provider is set, so the table is already showing when its
		// content arrives.
		shell.open();
		table.setProvider(new ConfigurableTableProvider());
		manager.saveConfiguration();
		Path saved = Path.of(SystemProperties.getPreferencesFileLocation(), "servermonitors.properties");
		// Precondition: the saved file holds the monitor before it is removed, so the final check
		// shows a real change.
		assertTrue(Files.readString(saved).contains("removed-status"));

		manager.removeConfiguration(config);
		// the workbench disposes the view's widgets, then the view (ServersView.dispose)
		shell.dispose();
		assertTrue(table.isDisposed());
		// Clearing the provider after the widgets are disposed is the step the view takes in its
		// own dispose. It must not fail on the disposed table.
		table.setProvider(null);

		// After the view has closed, the removed monitor must no longer appear in the saved file.
		assertFalse(Files.readString(saved).contains("removed-status"));
	}
}
