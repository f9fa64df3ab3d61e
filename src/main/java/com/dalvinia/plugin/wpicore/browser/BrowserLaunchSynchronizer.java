package com.dalvinia.plugin.wpicore.browser;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserLaunchContext;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.browser.OSXProxySettings;
import com.webperfcenter.browser.SavedBrowserConfig;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.plugin.wpicore.dialogs.DialogUtils;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.swt.PasswordDialog;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.async.MessageDialogUpdate;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.runtime.Status;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.ui.PlatformUI;

/**
 * Browser configuration and launching routines.
 */
public class BrowserLaunchSynchronizer
{
	/**
	 * Launch a browser for extension-based recording (no proxy configuration).
	 * This method starts the browser to the specified URL without configuring
	 * it to use a proxy. The browser extension will poll the backend for
	 * recording status and start/stop recording automatically.
	 *
	 * @param browser_to_launch the browser to launch
	 * @param url the URL to open (can be a blank page - extension handles recording)
	 * @return null (browser is launched independently, no monitoring thread)
	 */
	public static synchronized Thread launchBrowserForExtensionRecording (final Browser browser_to_launch, final String url)
	{
		Debug.log.out("BrowserLaunchSynchronizer: Launching browser for extension recording (no proxy configuration)");
		Debug.log.out("BrowserLaunchSynchronizer: browser_to_launch = " + (browser_to_launch != null ? browser_to_launch.getName() : "NULL"));
		Debug.log.out("BrowserLaunchSynchronizer: url = " + (url != null ? url : "NULL (extension will poll backend)"));

		try {
			// A null browser or any launch failure is only logged. This method always returns
			// null.
			if (browser_to_launch == null) {
				Debug.log.out("BrowserLaunchSynchronizer: ERROR - browser_to_launch is null!");
				return null;
			}

			// Use about:blank if no URL provided - extension will handle recording
			final String launchUrl = (url != null) ? url : "about:blank";
			Debug.log.out("BrowserLaunchSynchronizer: Launching with URL: " + launchUrl);

			// Clear cookies and cache if configured
			if (browser_to_launch.getClearCookies()) {
				browser_to_launch.clearCookies();
			}
			if (browser_to_launch.getClearCache()) {
				browser_to_launch.clearCache();
			}

			// Launch browser with normal configuration (no proxy)
			browser_to_launch.displayURL(launchUrl, BrowserLaunchContext.REAL_BROWSER_RECORDING);
			Debug.log.out("BrowserLaunchSynchronizer: Browser launched successfully - " + browser_to_launch.getName());

		} catch (Exception e) {
			Debug.log.out("BrowserLaunchSynchronizer: Failed to launch browser for extension recording", e);
		}

		// No monitoring thread needed - extension handles recording
		return null;
	}

	public static synchronized Thread configureAndLaunchBrowser (final Browser browser_to_launch, final String url, final Recorder recorder)
	{
		final BrowserProxySettings browser_settings = createSettingsForRecorder(browser_to_launch, recorder);
		BrowserLauncher launcher = new BrowserLauncher(browser_to_launch, url, browser_settings, recorder);
		Thread t = startProxifier(launcher, Thread.NORM_PRIORITY);
		// Only recorder launches are tracked. Embedded configuration threads cannot be cancelled
		// here and do not count as an open browser window.
		_last_browser_launch = t;
		return t;
	}

	public static boolean applySettingsForInProcessBrowser(MultiProtocolServer server)	throws Exception {
		return true;
	}

	/**
	 * On macOS, prompt for and store the system user password used for programmatic proxy configuration.
	 * If the password is already set, this method returns immediately.
	 */
	public static void checkOSXPassword()	{
		SystemProperties props = SystemProperties.getInstance();

		if (!props.isPasswordSet()) { // if not set, prompt for it, configure it, and continue
			PasswordDialog dlg = new PasswordDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), TextFactory.getText("OSXPasswordDialog.title"), TextFactory.getText("OSXPasswordDialog.explanation"));
			String strPass = "";
			boolean bPassValid = false;

			// Repeats until the password passes the system check or the dialog is cancelled. A
			// non-zero return means cancel and leaves no password stored.
			while (!bPassValid) {
				int valueReturn = dlg.open();										// Prompt for password

				// Dialog cancelled
				if (valueReturn != 0) {
					return;
				} else {
					strPass = dlg.getPassword();
					bPassValid = OSXProxySettings.checkSystemPassword(strPass);
				}
			}

			// Password is correct
			props.setSystemPassword(strPass);
		}
	}

	/**
	 * Performs the default embedded browser configuration.
	 */
	public static void performDefaultEmbeddedBrowserConfiguration (org.eclipse.swt.browser.Browser browser_control_widget, BrowserLaunchListener listener, MultiProtocolServer server)
	{
   		String initPageUrl;

		// macOS uses the local init page URL, other systems the standard one.
		if (SystemFactory.getInstance().getSystem().isOSX()) {
			initPageUrl = SystemProperties.getInstance().getLocalEmbeddedBrowserInitPageURL();
		} else {
			initPageUrl = SystemProperties.getInstance().getEmbeddedBrowserInitPageURL();
		}
		performEmbeddedBrowserConfiguration(new WidgetProxifier(BrowserConfigurationManager.getInstance().getSystemDefaultBrowser(),initPageUrl, createSettingsForContentView(server), browser_control_widget, listener, server));
	}

	/**
	 * Performs embedded browser configuration of the specified embedded browser
	 */
	public static void performEmbeddedBrowserConfiguration (org.eclipse.swt.browser.Browser browser_control_widget, BrowserLaunchListener listener, MultiProtocolServer server)
	{
		String initPageUrl;

		if (SystemFactory.getInstance().getSystem().isOSX()) {
			initPageUrl = SystemProperties.getInstance().getLocalEmbeddedBrowserInitPageURL();
		} else {
			initPageUrl = SystemProperties.getInstance().getEmbeddedBrowserInitPageURL();
		}
		performEmbeddedBrowserConfiguration(new WidgetProxifier(BrowserConfigurationManager.getInstance().getSystemDefaultBrowser(), initPageUrl, createSettingsForContentView(server), browser_control_widget, listener, server));
	}

	private static void performEmbeddedBrowserConfiguration (BrowserProxifier proxifier)
	{
		// Lower priority than recorder launches, which use NORM_PRIORITY.
		startProxifier(proxifier, Thread.MIN_PRIORITY + 1);
	}

	public static synchronized void cancelLastBrowserLaunch ()
	{
		if (_last_browser_launch != null) {
			// An interrupt either makes proxifyBrowser bail out before launch or breaks the wait
			// in progress. Clearing the reference makes addListenerIfBrowserWindowOpen return
			// false afterwards.
			_last_browser_launch.interrupt();
			_last_browser_launch = null;
		}
	}

	private static synchronized Thread startProxifier (BrowserProxifier proxifier, int priority)
	{
		// Threads join _launchers so shutDown can interrupt and join every pending launch.
		Thread t = new Thread(_launchers, proxifier, proxifier.getOperationDescription());
		t.setPriority(priority);
		t.start();
		return t;
	}

	public static BrowserProxySettings createSettingsForInternalProxy (int httpport, int sslport)
	{
		BrowserProxySettings settings = new BrowserProxySettings();

		// Both protocols go to the loopback address with no exceptions, so all browser traffic
		// reaches the local ports.
		settings.setProxy("http", "127.0.0.1", httpport);
		settings.setProxy("https", "127.0.0.1", sslport);
		settings.setProxyExceptions(new ArrayList<String>());    // no exceptions
		settings.setUserConfigurationScope(true);                // default to user configuration scope
		settings.setHttpVersion11(true);
		return settings;
	}

	private static BrowserProxySettings createSettingsForContentView (MultiProtocolServer server)
	{
		BrowserProxySettings settings = createSettingsForInternalProxy(server.getHttpPort(), server.getHttpsPort());

		settings.setProxyHttpVersion11(true);
		settings.setPageRefresh(true);          // request page refresh
		return settings;
	}

	public static BrowserProxySettings createSettingsForRecorder (Browser b, Recorder rec)
	{
		try {
			// Failure is only logged, and the comparison then uses whatever settings the browser
			// already held.
			b.reinitializeOriginalProxySettings();                        // make sure we're getting current settings for comparison
		} catch (Exception ex) {
			Debug.log.out("BrowserLaunchSynchronizer.createSettingsForRecorder - unable to refresh browser configuration", ex);
		}
		BrowserProxySettings bps = createSettingsForRecorder(b.getOriginalProxySettings(), rec);

		bps.setBrowserUserPreferences(b.getUserPreferencesForRecording());
		return bps;
	}

	/**
	 * Recursive: every alternate connection is pointed at the same local recorder ports.
	 * LinkedHashMap keeps their original order. With null originals the result is the plain
	 * internal proxy with no alternates.
	 */
	private static BrowserProxySettings createSettingsForRecorder (BrowserProxySettings original_settings, Recorder rec)
	{
		BrowserProxySettings bps = createSettingsForInternalProxy(rec.getHttpPort(), rec.getHttpsPort());

		if (original_settings != null) {
			bps.copyPageRefresh(original_settings);
			bps.setProxyHttpVersion11(original_settings.willUseHttpVersion11());

			// process alternate connection configurations
			Map<String, BrowserProxySettings> alt_connection_settings = new LinkedHashMap<String, BrowserProxySettings>();

			for (Map.Entry<String, BrowserProxySettings> me: original_settings.getAlternateConnections().entrySet()) {
				alt_connection_settings.put(me.getKey(), createSettingsForRecorder(me.getValue(), rec));
			}
			bps.setAlternateConnectionSettings(alt_connection_settings);
		}
		return bps;
	}

	public static synchronized void shutDown () throws InterruptedException
	{
		try {
			int thread_count = _launchers.activeCount();

			if (thread_count > 0) {
				_launchers.interrupt();
				Thread[] threads = new Thread[thread_count];

				// enumerate returns how many threads it actually copied, which can be fewer than
				// the activeCount estimate, so the loop starts from that count minus one. The
				// group is interrupted first so proxifiers blocked in wait() or waitFor() return
				// before each join.
				thread_count = _launchers.enumerate(threads) - 1;
				while (thread_count >= 0) {
					threads[thread_count].join();
					threads[thread_count--] = null;
				}
			}
		} finally {
			// Runs even when a join throws InterruptedException, so the group is always torn down.
			_launchers.destroy();
		}
	}

	public static void removeListener (BrowserWindowListener listener)
	{
		_browser_window_target.removeTarget(listener);
	}

	public static void addListener (BrowserWindowListener listener)
	{
		_browser_window_target.addTarget(listener);
	}

	public static synchronized boolean addListenerIfBrowserWindowOpen (BrowserWindowListener listener)
	{
		// Synchronized with launch and cancel, so the listener is added only while the tracked
		// launch thread is still running.
		if (_last_browser_launch != null && _last_browser_launch.isAlive()) {
			_browser_window_target.addTarget(listener);
			return true;
		}
		return false;
	}

	public static abstract class BrowserProxifier implements Runnable
	{
		protected BrowserProxySettings _original_settings = null,
		                               _recording_settings = null;
		protected Browser _browser = null;

		private boolean _clear_browser_cache = false;
		private SavedBrowserConfig _saved_config = null;
		protected BrowserLaunchContext _launch_context = null;
		protected boolean _app_proxifier_pending;
		protected String _url= "";

		protected BrowserProxifier (Browser b, String url, BrowserProxySettings bps, BrowserLaunchContext context)
		{
			// Non-short-circuit | still throws before any field is set. url is not checked and may
			// be null.
			if (b == null | bps == null | context == null) {
				throw new NullPointerException();
			}
			_browser = b;
			_recording_settings = bps;
			_launch_context = context;
			// This virtual call runs before subclass fields are set, so _browser must be assigned
			// first. BrowserLauncher's override reads it.
			_clear_browser_cache = clearBrowserCache();
			_url= url;
		}

		String getOperationDescription ()
		{
			return _browser.getName() +
					' ' + getClass().getSimpleName() +
					" from " + _recording_settings.getProxyProtocols();
		}

		/** runs in its own thread */
		public final void run ()
		{
			// Failures are logged here and the thread ends, so callers holding the Thread see no
			// exception.
			try {
				proxifyBrowser();
			} catch (Exception e) {
				Debug.log.out("BrowserLaunchSynchronizer: failed launching browser - ", e);
			}
		}

		protected abstract boolean clearBrowserCache ();

		/**
		 * Applies the recording proxy settings, pushes the browser and restores the original settings afterwards.
		 * Only one proxifier runs this at a time.
		 */
		protected void proxifyBrowser () throws Exception
		{
			// Locking on BrowserProxifier.class lets only one proxifier at a time apply, push and
			// restore settings, so two launches never overwrite each other's saved originals.
			// Thread.interrupted() also clears the flag, so a launch cancelled before it gets the
			// lock does nothing.
			synchronized (BrowserProxifier.class) {
				if (Thread.interrupted()) {
					return;    // bailing out pre-launch
				}
				prepareForLaunch();
				try {
					pushBrowser();
				} finally {
					// On macOS setAndSaveOriginalProxySettings leaves _original_settings null, so
					// restoring would do nothing there anyway. Elsewhere the restore runs even
					// when pushBrowser throws.
					if (!SystemFactory.getInstance().getSystem().isOSX()) {                                 // On macOS, leave system settings in place
						restoreSettings();
					}
				}
			}
		}

		private void setAndSaveOriginalProxySettings () throws Exception
		{
			if (SystemFactory.getInstance().getSystem().isOSX()) {                                 // On macOS, leave system settings in place
				return;
			}

			// Reset on each launch before the originals are captured.
			_app_proxifier_pending = false;
			_browser.reinitializeOriginalProxySettings();
			_original_settings = _browser.getOriginalProxySettings();        // save original settings for later comparison
			_saved_config = new SavedBrowserConfig();
			_saved_config.setBrowser(_browser.getName(), _original_settings);
			try {
				// When the backup cannot be written, the launch still goes ahead. _saved_config is
				// set anyway, so restoreSettings still tries saveEmpty.
				_saved_config.save();            // back up browser config so it can be restored later
			} catch (IOException ioe) {
				Debug.log.out("BrowserLaunchSynchronizer: failed backing up browser proxy settings", ioe);
			}
		}

		protected void prepareProxySettings () throws Exception
		{
			setAndSaveOriginalProxySettings();

			if (_debug_progress) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserProxifier.prepareProxySettings() - Original settings are:\n" + _original_settings);
			}

			_browser.setProxySettings(_recording_settings);
			try {
				saveApplicableSettings();
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$BrowserProxifier.prepareProxySettings() - New settings should be:\n" + _recording_settings);
				}
				checkAndRefresh(SETTINGS_PROXIFIED);
			} catch (Exception e) {    // restore pre-proxification state before rethrowing exception
				try {
					restoreSettings();
				} catch (Exception dble) {    // failed again while trying to back out
					Debug.log.out("BrowserLaunchSynchronizer: failure while backing out proxification", dble);
				}
				throw e;
			}
		}

		/**
		 * Save proxy settings applicable to the launch context
		 */
		protected void saveApplicableSettings () throws Exception
		{
			_browser.setCurrentProxySettings(_launch_context);
		}

		protected void prepareForLaunch () throws Exception
		{
			prepareProxySettings();
			// The cache is cleared after the proxy settings are applied and before the browser is
			// pushed.
			clearCache();
		}

		protected void clearCache ()
		{
			if (_clear_browser_cache) {
				_browser.clearCache();
			}
		}

		protected abstract void pushBrowser () throws Exception;

		protected void restoreSettings () throws Exception
		{
			// Null when originals were never captured, e.g. on macOS or when prepareProxySettings
			// was skipped. There is nothing to restore.
			if (_original_settings == null) {
				return;
			}

			// Mirrors prepareProxySettings: set the originals, then save them for the launch
			// context.
			_browser.setProxySettings(_original_settings);
			saveApplicableSettings();
			if (_debug_progress) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserProxifier.restoreProxySettings() - restoring original settings.");
			}

			if (_saved_config != null) {
				try {
					_saved_config.saveEmpty();                // we've restored settings, they're no longer needed
				} catch (IOException e) {
					Debug.log.out("BrowserLaunchSynchronizer: error cleaning up saved browser config", e);
				}
			}
			checkAndRefresh(SETTINGS_RESTORED);
		}

		protected int checkAndRefresh (int type)
		{
			return 0;    // default implementation - expected to be overridden in subclasses as needed
		}
	}

	/** configures proxy settings and launches the browser as a separate process */
	static class BrowserLauncher extends BrowserProxifier
	{
		protected Process _proc = null;
		private Recorder _recorder = null;

		protected BrowserLauncher (Browser b, String url, BrowserProxySettings bps, Recorder r)
		{
			super (b, url, bps, BrowserLaunchContext.REAL_BROWSER_RECORDING);
			if (r == null) {
				throw new NullPointerException();
			}
			_recorder = r;
		}

		protected void proxifyBrowser () throws Exception
		{
			// In the first-connection strategy _proc is still set when super returns and settings
			// are already restored, so the exit wait happens here, outside the BrowserProxifier
			// lock.
			super.proxifyBrowser();
			if (_proc == null) {
				return;
			}

			try {
				// Check if this browser continues recording after browser exit
				if (_browser.getContinueRecordingAfterProcessExit()) {
					// Wait for recording to stop (by timer or user action)
					_recorder.waitUntilEndOfRecording();
				} else {
					// Normal behavior: Wait for browser process to terminate, then stop recording
					waitForBrowserTermination();
				}
			} catch (InterruptedException e) {
				// Reached when cancelLastBrowserLaunch or shutDown interrupts the wait. The
				// settings check and close notification below still run.
				browserForcefullyTerminated();
			}
			checkAndRestoreProxySettings();
			// WINDOW_CLOSED refresh runs under the BrowserProxifier lock, the same lock held by
			// restoreSettings in checkAndRestoreProxySettings.
			synchronized (BrowserProxifier.class) {
				checkAndRefresh(WINDOW_CLOSED);
			}
			_browser_listener.browserWindowClosed(_browser);
		}

		protected void browserForcefullyTerminated ()
		{
		}

		protected void waitForBrowserTermination() throws InterruptedException
		{
			System.out.println("DEBUG BrowserLaunchSynchronizer: Waiting for " + _browser.getName() + " process to terminate...");
			int result = _proc.waitFor();                    // wait for browser to exit
			System.out.println("DEBUG BrowserLaunchSynchronizer: " + _browser.getName() + " process terminated with exit code " + result);

			if (_debug_progress || result != 0) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserLauncher.proxifyBrowser() - browser terminated with exit code " + result);
			}

			// Check if recording is still active after browser exit
			if (_recorder.getRecording()) {
				System.out.println("DEBUG BrowserLaunchSynchronizer: " + _browser.getName() + " process ended while recording was active - stopping recording");
				// Recording still active - stop it on SWT thread
				AsyncUpdater.getInstance().getDisplay().asyncExec(new Runnable() {
					public void run() {
						StopAction.doStop();
					}
				});
			}
		}

		protected void checkAndRestoreProxySettings()
		{
			try {
				synchronized (BrowserProxifier.class) {
					_browser.reinitializeOriginalProxySettings();
					BrowserProxySettings active_settings = _browser.getOriginalProxySettings();

					// Once the browser is gone, the live settings should match the saved
					// originals. Any difference means they changed during the session, so the user
					// is asked whether to restore them.
					if (BrowserProxySettings.equivilentSettings(active_settings, _original_settings)) {
						return;
					}
				}
			} catch (Exception ex) {
				Debug.log.out("BrowserLaunchSynchronizer$BrowserLauncher - unable to reload browser proxy settings", ex);
				return;
			}

			// The question is asked outside the BrowserProxifier lock, so other launches
			// are not blocked while the dialog is open.
			boolean restore = DialogUtils.syncExecQuestion(null, TextFactory.getText("BrowserLaunchSynchronizer.settings_changed_title"), TextFactory.getText("BrowserLaunchSynchronizer.settings_changed_message"));

			if (!restore) {
				return;
			}
			try {
				synchronized (BrowserProxifier.class) {
					restoreSettings();
				}
			} catch (Exception ex) {
				MessageDialogUpdate.openErrorInActiveWindow(null, null, new Status(Status.ERROR, "com.dalvinia.wpicore", Status.OK, TextFactory.getText("BrowserLaunchSynchronizer.settings_restoration_failed"), ex));
			}
		}

		protected boolean clearBrowserCache ()
		{
			return _browser.getClearCache();
		}

		protected void prepareForLaunch () throws Exception
		{
			// Cookies are cleared after the proxy and cache steps and before the process starts.
			super.prepareForLaunch();
			if (_browser.getClearCookies()) {
				_browser.clearCookies();
			}
		}

		protected void pushBrowser () throws Exception
		{
			// With keepProxified the wait happens inside pushBrowser, so the recording settings
			// stay applied until the browser exits. Otherwise they are restored after the first
			// connection while the process keeps running.
			boolean keepProxified = SystemProperties.getInstance().keepBrowserProxifiedUntilTerminated();
			System.out.println("DEBUG BrowserLaunchSynchronizer: Browser=" + _browser.getName() + ", keepBrowserProxifiedUntilTerminated()=" + keepProxified);

			if (keepProxified) {   // wait-until-termination strategy
				System.out.println("DEBUG BrowserLaunchSynchronizer: Using 'wait until termination' proxy management for " + _browser.getName());
				launchBrowser();
				try {
					// Check if this browser continues recording after browser exit
					if (_browser.getContinueRecordingAfterProcessExit()) {
						// Wait for recording to stop (by timer or user action)
						_recorder.waitUntilEndOfRecording();
					} else {
						// Normal behavior: Wait for browser to exit
						waitForBrowserTermination();
					}
				} catch (InterruptedException ie) {
					browserForcefullyTerminated();
				}
				// Clearing _proc makes BrowserLauncher.proxifyBrowser return right after super, so
				// the process is not waited for twice and browserWindowClosed is not sent twice.
				_proc = null;
				_browser_listener.browserWindowClosed(_browser);
			} else {   // wait-for-first-connection strategy
				System.out.println("DEBUG BrowserLaunchSynchronizer: Using 'wait for first connection' proxy management for " + _browser.getName());
				ConnectionListener cl = new ConnectionListener() {
					public void connectionInitiated (ChannelConnectionHandler ch)
					{
					}

					public void connectionClosed (ChannelConnectionHandler ch, com.webperfcenter.util.Error e)
					{
					}

					public synchronized void connectionOpened (ChannelConnectionHandler ch)
					{
						System.out.println("DEBUG BrowserLaunchSynchronizer: First connection opened for " + _browser.getName() + ", will restore proxy settings");
						notifyAll();
					}
				};

				_recorder.addConnectionListener(cl);
				try {
					synchronized (cl) {
						launchBrowser();
						// launchBrowser runs while holding cl, and connectionOpened is
						// synchronized on cl, so a connection that opens during launch cannot
						// notify before this wait releases the lock. A timeout and a first
						// connection look the same here: either way the listener is removed and
						// the finally in proxifyBrowser restores the settings.
						cl.wait(MAX_LAUNCH_WAIT_MS);
					}
				} finally {
					System.out.println("DEBUG BrowserLaunchSynchronizer: Removing connection listener for " + _browser.getName() + " - proxy restoration will occur");
					_recorder.removeConnectionListener(cl);
				}
			}
		}

		protected void launchBrowser () throws IOException
		{
			System.out.println("DEBUG BrowserLaunchSynchronizer.launchBrowser: About to launch " + _browser.getName() + " with URL: " + _url);
			_proc = _browser.displayURL(_url, _launch_context);
			System.out.println("DEBUG BrowserLaunchSynchronizer.launchBrowser: " + _browser.getName() + " process created successfully");
			// Window-opened is sent only after displayURL has returned without throwing.
			_browser_listener.browserWindowOpened(_browser);
		}
	}

	/**
	 * WidgetProxifier handles proxifying content viewer/embedded browsers
	 */
	static class WidgetProxifier extends BrowserProxifier
	{
		/**
		 * Both constructors reject a null widget or listener. The server may be null.
		 */
		final org.eclipse.swt.browser.Browser _widgy;    // asserted non-null in ctor
		BrowserLaunchListener _listener;                // asserted non-null in ctor
		boolean _success= false;
		MultiProtocolServer _server;

		WidgetProxifier (Browser b, String url, BrowserProxySettings bps, org.eclipse.swt.browser.Browser w, BrowserLaunchListener listener)
		{
			this(b, url,bps, w, listener, null);
		}

		WidgetProxifier (Browser b, String url, BrowserProxySettings bps, org.eclipse.swt.browser.Browser w, BrowserLaunchListener listener, MultiProtocolServer server)
		{
			super(b, url,bps, BrowserLaunchContext.EMBEDDED_CONTROL);
			if (w == null | listener == null) {
				throw new NullPointerException();
			}
			_widgy = w;
			_listener = listener;
			_server= server;
		}

		protected void pushBrowser () throws Exception
		{
			if (SystemFactory.getInstance().getSystem().isOSX()) {
				if (_server != null && _debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.pushBrowser() - macOS detected, programmatic proxy will be applied by browser widget");
				}
			}

			WidgetMonitor notifier = new WidgetMonitor();

			// The lock is taken before the widget work is queued, so checkSuccess, which runs on
			// the UI thread and is synchronized on the same monitor, cannot call notifyAll before
			// wait has started.
			synchronized (notifier) {
				AsyncUpdater.asyncIfNotDisposed(_widgy, new Runnable() {   // set url sets the location for the widget, which we explicitly specified
							public void run ()
							{
								_widgy.addLocationListener(notifier);
								_widgy.addProgressListener(notifier);
								_widgy.setUrl(_url);
							}
						}
				);
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.pushBrowser() - waiting for browser to go to diagnostic page: " + SystemProperties.getInstance().getEmbeddedBrowserInitPageURL());
				}
				// Progress debugging for connection handling is switched on only for this wait.
				// The previous value comes back in the finally block.
				boolean browser_connection_handler_debug = BrowserConnectionHandler._debug_progress;

				BrowserConnectionHandler._debug_progress |= BrowserLaunchSynchronizer._debug_progress;
				try {
					notifier.wait(MAX_LAUNCH_WAIT_MS);
				} finally {
					BrowserConnectionHandler._debug_progress = browser_connection_handler_debug;
				}
				// _success is set under the notifier lock before notifyAll, so false here means
				// the init page was not reached within MAX_LAUNCH_WAIT_MS.
				if (!_success) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.pushBrowser() - embedded browser configuration failed.");
					AsyncUpdater.asyncIfNotDisposed(_widgy, new Runnable() {
								public void run ()
								{
									_widgy.removeLocationListener(notifier);
									_widgy.removeProgressListener(notifier);
								}
							}
					);
					_listener.browserLaunchFailed();
				}
			}
		}

		protected boolean clearBrowserCache ()
		{
			return SystemProperties.getInstance().willContentViewerClearCache();
		}

		protected int checkAndRefresh (int type)
		{
			type = super.checkAndRefresh(type);
			// Clears the bits that were handled. A returned 1 turns flags 7 into 6; a returned 0
			// leaves REFRESH_FLAGS unchanged. The field is static, so the change applies to every
			// later proxifier.
			REFRESH_FLAGS &= ~type;    // clear the handled flag bits
			return type;
		}

		protected void restoreSettings () throws Exception
		{
			super.restoreSettings();
		}

		/**
		 * On macOS nothing is captured, so restoreSettings later returns at once.
		 */
		protected void prepareProxySettings () throws Exception
		{
			// Skip OS-level proxy configuration on macOS for embedded browser
			if (SystemFactory.getInstance().getSystem().isOSX()) {
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.prepareProxySettings() - Skipping OS-level proxy configuration on macOS for embedded browser");
				}
				return;
			}

			super.prepareProxySettings();
		}

		/**
		 * Watches the embedded browser until it reaches the init page.
		 */
		class WidgetMonitor implements LocationListener, ProgressListener
		{
			/**
			 * Called on the UI thread. Success is any URL containing the init page name or
			 * starting with data:text/html. The listeners are removed on the first success so
			 * later navigation cannot signal again.
			 */
			private synchronized boolean checkSuccess (String url)
			{
				boolean success = url.contains(SystemProperties.getInstance().getEmbeddedBrowserInitPageName()) // if we go to this then the browser has been proxified!
                                  || url.startsWith("data:text/html"); // on Windows

				if (success) {
					_widgy.removeLocationListener(this); // we don't need any more location change notification
					_widgy.removeProgressListener(this);
					_listener.browserLaunchComplete(); // notify the listener before unblocking the waiting caller

					_success= true;
					notifyAll();
				}

				return success;
			}

			public void changed (LocationEvent evt)
			{
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - location changed to " + evt.location);
				}
				if (checkSuccess(evt.location)) {
					if (_debug_progress) {
						Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - embedded browser configuration successful.");
					}
				} else {
					// ignore other browser navigation
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changed(LE) - ignoring navigation to " + evt.location);
				}
			}

			public void changing (LocationEvent evt)
			{
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - location changing to " + evt.location);
				}
				// Every navigation other than the init page or a data URL is vetoed while
				// configuration is in progress.
				if (evt.location.contains(SystemProperties.getInstance().getEmbeddedBrowserInitPageName())
						|| evt.location.startsWith("data:text/html")    // on Windows
				) {
					evt.doit = true;
					if (_debug_progress) {
						Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - approved navigation to " + evt.location);
					}
				} else {
					evt.doit = false;
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changing(LE) - received unexpected navigation to " + evt.location);
				}
			}

			public void changed (ProgressEvent evt)
			{
				if (_debug_progress) {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.changed(PE) progress is " + evt.current + " of " + evt.total + " for URL " + ((org.eclipse.swt.browser.Browser)evt.widget).getUrl());
				}
			}

			public void completed (ProgressEvent evt)
			{
				// if this is the initialization page, we've succeeded
				if (checkSuccess(((org.eclipse.swt.browser.Browser)evt.widget).getUrl())) {
					if (_debug_progress) {
						Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.completed(PE) - embedded browser configuration successful.");
					}
				} else {
					Debug.log.out("BrowserLaunchSynchronizer$WidgetProxifier.completed(PE) for unrecognized URL " + ((org.eclipse.swt.browser.Browser)evt.widget).getUrl());
				}
			}
		}
	}
	//
	// fields
	//
	private final static MethodDispatcher _browser_window_target = new ConcurrentMethodDispatcher(BrowserWindowListener.class);
	static final BrowserWindowListener _browser_listener = (BrowserWindowListener)MethodDispatcher.getImplementation(_browser_window_target);

	private static final ThreadGroup _launchers = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "BrowserLaunchers");
	private static Thread _last_browser_launch = null;
	/**
	 * Read once when the class loads. Later property changes do not affect the timeout.
	 */
	public static final long MAX_LAUNCH_WAIT_MS = SystemProperties.getInstance().getBrowserLaunchTimeout().toMilliSeconds(); // maximum time to wait in milliseconds before the first connection for a successful browser launch
	/**
	 * Each flag is a separate bit so they can be OR-ed together, e.g. 1 | 4 = 5 means
	 * SETTINGS_PROXIFIED and WINDOW_CLOSED.
	 */
	public static final int SETTINGS_PROXIFIED = 1,
	                        SETTINGS_RESTORED = 2,
	                        WINDOW_CLOSED = 4,
			MAX_SETTING_FLAG = 4;                                       // next higher flag 8

	/**
	 * Read once when the class loads and shared by all proxifiers.
	 */
	static int REFRESH_FLAGS = SystemProperties.getInstance().getBrowserRefreshFlags();        // flags are SETTINGS_PROXIFIED, SETTINGS_RESTORED, and WINDOW_CLOSED
	// a bitwise OR of the flags implies which events are implemented by the browser launch sequence



	public static boolean _debug_progress = DebugProperties.getDebugState("BrowserLaunchSynchronizer.progress");
}
