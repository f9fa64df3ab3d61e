/*
 * Launches a browser whose process runs for a long time while the recorder is recording. It then
 * waits until the launch thread blocks on that process, and checks that shutting down the
 * synchronizer still ends that thread within a time limit. The workspace property, the port
 * settings and the recording state are global, so the finally block puts them back.
 */
package com.dalvinia.plugin.wpicore.browser;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.RecordCommand;
import com.webperfcenter.trainer.recorder.Recorder;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserLaunchSynchronizerTest
{
	@TempDir
	Path _dir;

	@Test
	void shutDownEndsWhileABrowserLaunchedForRecordingStillRuns() throws Exception
	{
		// The previous workspace value is kept so the finally block can restore it, or clear it if
		// it was unset.
		String workspace = System.getProperty("wpicore.workspace");
		System.setProperty("wpicore.workspace", _dir.toString());
		SystemProperties.getInstance().setManualConfigurePorts(true);
		// Port 0 lets the operating system pick free ports, so the test does not clash with
		// anything already listening.
		SystemProperties.getInstance().setPort(0);
		SystemProperties.getInstance().setSecurePort(0);
		Recorder recorder = Recorder.getInstance();
		// a browser whose process runs for a minute
		Browser browser = new Browser("Sleeper", "sleep", null) {
			public Type getType() { return Type.CHROME; }
			public List<String> getProcessNames() { return List.of("sleep"); }
		};
		browser.setProxySettings(new BrowserProxySettings());
		new RecordCommand("Launch", null, null).execute();
		try
		{
			Thread launch = BrowserLaunchSynchronizer.configureAndLaunchBrowser(browser, "60", recorder);
			// the browser's first connection to the recording proxy; then the launch waits for the process
			long deadline = System.currentTimeMillis() + 20000;
			// Each connection to the recorder's HTTP port stands in for the browser's first
			// request; the loop stops once the launch thread waits, or after 20 seconds.
			while (launch.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline)
			{
				new Socket(InetAddress.getLoopbackAddress(), recorder.getInUseHttpPort()).close();
				Thread.sleep(100);
			}
			assertTrue(launch.isAlive());

			// as the plug-in's stop does
			assertTimeoutPreemptively(Duration.ofSeconds(10), BrowserLaunchSynchronizer::shutDown);
			assertFalse(launch.isAlive());
		}
		finally
		{
			// Closes the browser, stops recording and restores the settings, whether or not the
			// test passed.
			browser.close(true);
			recorder.setRecording(false);
			SystemProperties.getInstance().setManualConfigurePorts(false);
			if (workspace == null)
				System.clearProperty("wpicore.workspace");
			else
				System.setProperty("wpicore.workspace", workspace);
		}
	}
}
