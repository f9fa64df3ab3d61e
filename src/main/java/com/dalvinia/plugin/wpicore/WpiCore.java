/*
 * Serves as the plugin activator and shared instance that wires licensing, proxy, repository,
 * display and shutdown services into the workbench. start does everything that needs no workbench
 * and, when one is already running, also schedules the licence checks, shutdown listeners and
 * post-activation prompts; otherwise performWorkbenchDependentSetup does that work later on the UI
 * thread. Flags such as _displayInitialized, _shutdown_listeners_attached and
 * _application_mode_checked let both paths ask for the same setup while it happens once. stop
 * removes the licensing hooks, winds down the background executors and saves state, and the
 * remaining methods build diagnostics text, help links and dialog settings.
 */
package com.dalvinia.plugin.wpicore;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserProxySettings;
import com.webperfcenter.browser.OSXProxySettings;
import com.webperfcenter.browser.SavedBrowserConfig;
import com.webperfcenter.trainer.controller.ControllerLogging;
import com.webperfcenter.trainer.controller.LoadtestController;
import com.webperfcenter.trainer.controller.engines.CloudEngineStateManager;
import com.webperfcenter.trainer.controller.engines.EngineConfigurationManager;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.server.SystemFactory;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.FileAndConsoleLogger;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.peltanor.portal.common.database.EntitlementResult;
import com.peltanor.serveranalysis.aws.CloudWatchInitializer;
import com.peltanor.serveranalysis.aws.CloudWatchLoadTestListener;
import com.peltanor.serveranalysis.aws.CloudWatchMonitorServiceImpl;
import com.peltanor.wptwebservice.WebServiceHub;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.test.TestManager;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.UiPromptAccess;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryToSunProxySelectorAdapter;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.dialogs.AuthenticationRequiredDialog;
import com.dalvinia.plugin.wpicore.dialogs.MultiDetailedErrorDialog;
import com.dalvinia.plugin.wpicore.dialogs.RepositoryWarningDialog;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.TerminateCloudEnginesDialog;
import com.dalvinia.plugin.wpicore.playback.loadtest.listeners.LoadTestUIEventNotificationListeners;
import com.dalvinia.plugin.wpicore.portal.AccountActionDialog;
import com.dalvinia.plugin.wpicore.prefs.PropertiesStoreToIPreferenceStoreAdapter;
import com.dalvinia.plugin.wpicore.prefs.license.LastOnlineEntitlement;
import com.dalvinia.plugin.wpicore.prefs.license.MultipleLicensesWarning;
import com.dalvinia.plugin.wpicore.prefs.license.OnlineEntitlementState;
import com.dalvinia.plugin.wpicore.prefs.license.OnlineLicensingGate;
import com.dalvinia.plugin.wpicore.privilege.DemoConflictUiHandler;
import com.dalvinia.plugin.wpicore.privilege.LicenseDisabledNotifier;
import com.dalvinia.plugin.wpicore.privilege.LicenseExpiredNotifier;
import com.dalvinia.plugin.wpicore.privilege.LicenseUpgradeChecker;
import com.dalvinia.plugin.wpicore.privilege.LicenseVersionUpgradeHandler;
import com.dalvinia.plugin.wpicore.privilege.PortalLicenseValidator;
import com.dalvinia.plugin.wpicore.product.DemoAdvisorDialog;
import com.dalvinia.plugin.wpicore.repository.CoreRepoSaveManager;
import com.dalvinia.plugin.wpicore.repository.ExtendedRepositoryFailureHandler;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.plugin.wpicore.upgrade.NewReleaseChecker;
import com.dalvinia.plugin.wpicore.utils.CoreThreadUtils;
import com.dalvinia.plugin.wpicore.view.ViewManager;
import com.dalvinia.plugin.wpicore.view.engines.EngineAutoEnableFailureAlertHandler;
import com.dalvinia.plugin.wpicore.wizards.agentlogmerger.AgentLogMerger;
import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchUtils;
import com.dalvinia.plugin.wpicore.workbench.WorkbenchWindowTask;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveLoadTestModificationProhibiter;
import com.dalvinia.plugin.wpicore.workbench.operation.ActiveReplayTestcaseModificationProhibiter;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.DemoConflictMonitor;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.repository.extended.ExtendedWptRepository;
import com.dalvinia.servers.CloudWatchMonitorServiceHolder;
import com.dalvinia.swt.PasswordDialog;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.async.MessageDialogUpdate;
import com.dalvinia.swt.diagnostics.DisplayDeadlockDetector;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ProxySelector;
import java.net.URL;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.ListObserver;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.about.ISystemSummarySection;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class WpiCore extends AbstractUIPlugin {
	
	/**
	 * Reports the licence version from CurrentLicenseVersion, not the bundle version;
	 * getPluginVersion gives the Bundle-Version header instead.
	 */
	public static int getVersion() {
		return CurrentLicenseVersion.get();
	}

	/** Controls whether the welcome or login dialog should be presented if unlicensed 
	 * at startup */
	private static volatile boolean _allowLicenseCheckDialog = false;
	/**
	 * Set by the first checkApplicationMode call and never cleared, so the mode listener is
	 * registered and the licence check run at most once per loaded class, even when start and
	 * performWorkbenchDependentSetup both schedule it.
	 */
	private static boolean _application_mode_checked = false;
	/**
	 * Static guard that makes checkApplicationLicenseMode start the DemoAdvisorDialog only on its
	 * first call; later calls, such as the one from enableLicenseCheckDialog, skip it.
	 */
	private static boolean _demo_advisor_started = false;

    /**
     * Stays null until a Display is available, so getClipboard returns null if called before start
     * found a display or ensureDisplayInitialized ran.
     */
    private Clipboard _clipboard;
    /**
     * True once ColorCache, AsyncUpdater and the clipboard were given a display, either in start
     * on the UI thread or later in ensureDisplayInitialized; it keeps them from being set up
     * twice.
     */
    private boolean _displayInitialized = false;
    /**
     * Guards attachWorkbenchShutdownListener, which can be reached from start, from the asyncExec
     * retry in start and from performWorkbenchDependentSetup.
     */
    private boolean _shutdown_listeners_attached = false;

    /**
     * One daemon thread at minimum priority runs the deferred checks from scheduleBackgroundEvents
     * one after another; stop discards any still pending with shutdownNow.
     */
    private final ScheduledExecutorService _deferred_background_task_scheduler;

    public final static String HELP_CONTEXT_PREFIX = "com.dalvinia.analyzer.help.";
    /**
     * Drops the trailing dot of the prefix, so "com.dalvinia.analyzer.help." becomes
     * "com.dalvinia.analyzer.help".
     */
    public static final String WPI_HELP_PLUGIN_ID = HELP_CONTEXT_PREFIX.substring(0, HELP_CONTEXT_PREFIX.length() - 1);

	//The shared instance.
	private static WpiCore plugin;

	/**
	 * Bundle id of this plugin; the Status objects below pass the same literal rather than this
	 * constant.
	 */
	public static final String ID = "com.dalvinia.wpicore";

    // The location of the workspace log file
    public static final String WORKSPACE_LOGFILE = ".log";
    /**
     * Starts with a slash because getCurrentSessionLog appends it directly to the workspace path,
     * then looks for WORKSPACE_LOGFILE inside that directory.
     */
    public static final String WORKSPACE_LOG_DIR = "/.metadata";

    // Separator constants for string buffers
    public static final String SEPARATOR_START = "\n\n\n--------------\n";
    /**
     * Used in pairs by getDiagnosticsLogs so each section heading sits between blank lines and
     * dashes, separating the workspace log, configuration, licence and property dumps.
     */
    public static final String SEPARATOR_END = "\n--------------\n\n\n";

	/**
	 * The constructor.
	 */
	public WpiCore() {
		super();
		// Publishes the instance for getDefault as soon as it is constructed, before start runs,
		// so static helpers and ProxySettingSynchronizer can reach the plugin.
		plugin = this;

        SimpleThreadFactory factory = new SimpleThreadFactory();
        // Daemon threads never keep the JVM alive at exit, and the low priority keeps deferred
        // checks from competing with the UI thread.
        factory.setDaemon(Boolean.TRUE);
        factory.setPriority(Thread.MIN_PRIORITY);
		factory.setThreadGroup(CoreThreadUtils.getWpiCoreThreadGroup());
		factory.setThreadNamePrefix("WpiCore Deferred tasks ");
        // Created here rather than in start so getBackgroundEventService works from construction
        // on; being single-threaded, a long task delays every task queued after it.
        _deferred_background_task_scheduler =
			Executors.newSingleThreadScheduledExecutor(factory);
	}

    /**
     * Callable from any thread: the dialog is posted to the UI thread with asyncExec, and this
     * method returns before the user answers.
     */
    public void notifyRecorderProxySettingsReverted(){
        getWorkbench().getDisplay().asyncExec(new Runnable(){
            public void run()
            {
                // The parent is whichever shell is active when the runnable runs, and the support
                // wizard is launched on that same shell.
                Shell s = getWorkbench().getDisplay().getActiveShell();
                
                MessageDialog dlg = new MessageDialog(s,
                        TextFactory.getText("WpiCore.recorder_proxy_error_title"),
                        null,
                        TextFactory.getText("WpiCore.recorder_proxy_error"),
                        MessageDialog.WARNING,
                        new String[] {
                            IDialogConstants.OK_LABEL,
                            TextFactory.getText("WpiCore.create_support_request")
                        },
                        0); //ok is the default
                // open returns the index of the pressed button: 0 is OK, the default, and 1 is the
                // support request, which opens the support wizard.
                if(dlg.open() == 1){
                    SupportWizard.launchWizard(s);
                }
            }
        });
    }

	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		// DEBUG: Write to a file to see if this method is even called
		PrintWriter debugOut = null;
		// Appends a timestamp line to a fixed file on each activation; any failure is only
		// printed, and the finally block closes the writer whether or not the write succeeded.
		try {
			debugOut = new PrintWriter(new FileWriter("/tmp/wpicore-debug.log", true));
			debugOut.println("[WpiCore] start() method called at " + System.currentTimeMillis());
			debugOut.flush();
		} catch (Exception e) {
			System.out.println("[WpiCore] Failed to write to debug log: " + e.getMessage());
		} finally {
			if (debugOut != null) debugOut.close();
		}
		System.out.println("[WpiCore] start() method called at " + System.currentTimeMillis());

		// The AbstractUIPlugin start runs before getPreferenceStore and the other services below
		// use this plugin instance.
		super.start(context);

		// Installs the CloudWatch monitor service for the session; stop sets the holder back to
		// null.
		CloudWatchMonitorServiceHolder.set(new CloudWatchMonitorServiceImpl());

		IPreferenceStore prefs = getPreferenceStore();
        // Wraps the Eclipse preference store in the properties interface that
        // ProxyConfigurationManager takes, so it can upgrade the proxy configurations stored
        // there.
        PropertiesStoreToIPreferenceStoreAdapter prefs_adapter = new PropertiesStoreToIPreferenceStoreAdapter( prefs );
        ProxyConfigurationManager.getInstance().upgradeConfigurations( prefs_adapter );

		// Some core components are initialized immediately if Display is available,
		// otherwise they're deferred.
		Display display = Display.getCurrent();
		// Display.getCurrent is null unless start runs on a UI thread; in that case ColorCache,
		// AsyncUpdater and the clipboard wait for ensureDisplayInitialized.
		if (display != null)
		{
			System.out.println("[WpiCore] Initializing ColorCache with existing Display");
			ColorCache.initialize(display);

			System.out.println("[WpiCore] Initializing AsyncUpdater with existing Display");
			AsyncUpdater.getInstance().setDisplay(display);

			System.out.println("[WpiCore] Creating Clipboard with existing Display");
			// The clipboard is created on this display and is later fetched through getClipboard.
			_clipboard = new Clipboard(display);
			_displayInitialized = true;
		}
		else
		{
			System.out.println("[WpiCore] Display not available yet - deferring initialization");
			_displayInitialized = false;
		}

		initializeUsageLogging();

		// A missing workspace directory is created with any missing parents; if that fails, start
		// continues and only a log line records it.
		File workspace = new File(SystemProperties.getWorkspaceLocation());
		if (!workspace.exists())
		{
			Debug.log.out("WpiCore.start() - Creating workspace directory: " + workspace.getAbsolutePath());
			if (!workspace.mkdirs())
			{
				Debug.log.out("WpiCore.start() - WARNING: Unable to create workspace directory!");
			}
		}
		
		// The certificates folder sits in the preferences location; its client subfolder is
		// created only in the same run that created certificates, so an existing certificates
		// folder is left as it is.
		File certFile = new File(new File(SystemProperties.getPreferencesFileLocation()), "certificates");
		if (!certFile.exists())
		{
            if (!certFile.mkdir())
            {
                Debug.log.out("WpiCore.start() - Unable to create " + "folder in workspace!"); 
            }
            else //only if we made the "certificates" folder, else there should already be a client folder
            {
                // Reached only after certificates was made in this run; a failure here is just
                // logged, like the one above.
                File clientFile = new File(certFile, "client");
                if (!clientFile.exists())
                {
                    if (!clientFile.mkdir())
                    {
                        Debug.log.out("WpiCore.start() - Unable to create " + "folder in workspace!"); 
                    }
                }
            }
        }

		// Attach shutdown listener only if workbench is running
		// App state monitor also needs workbench running - it will be initialized later
		if (PlatformUI.isWorkbenchRunning())
		{
			attachWorkbenchShutdownListener();
		}
		else
	    {
	    	// With no running workbench, one more attempt is posted to the UI event queue; if the
	    	// workbench is still not running then, performWorkbenchDependentSetup attaches the
	    	// listeners later.
	    	Display currentDisplay = Display.getCurrent();
	    	if (currentDisplay != null)
	    	{
	    		currentDisplay.asyncExec(new Runnable()
	    		{
	    			public void run()
	    			{
	    				if (PlatformUI.isWorkbenchRunning())
	    				{
	    					attachWorkbenchShutdownListener();
	    				}
	    			}
	    		});
	    	}
	    	else
	    	{
	    		System.out.println("[WpiCore] Display not available for shutdown listener - deferring");
	    	}
	    }
		
		// Installs the notifiers that PrivilegeManager calls when a licence is disabled or
		// expires.
		PrivilegeManager.getInstance().setLicenseDisabledListener(new LicenseDisabledNotifier());
		PrivilegeManager.getInstance().setLicenseExpiredListener(LicenseExpiredNotifier.createListener());

		// Register the online entitlement check so PrivilegeManager can query it
		PrivilegeManager.setOnlineEntitlementCheck(new PrivilegeManager.OnlineEntitlementCheck() {
			// Delegates to the flag in OnlineEntitlementState, which stop resets to false.
			public boolean hasActiveOnlineEntitlement() {
				return OnlineEntitlementState.isActiveEntitlement();
			}

			public int getOnlineVirtualUserLimit() {
				EntitlementResult ent = LastOnlineEntitlement.get();
				// Only an active entitlement whose source is "SUBSCRIPTION" gives a limit; a
				// missing or inactive entitlement yields 0, and so does an active one with any
				// other source.
				if (ent != null && ent.isActive() && "SUBSCRIPTION".equals(ent.getSource())) {
					return ent.getVusLimit();
				}
				return 0;
			}
		});

		// Release any stale seat in the background
		OnlineLicensingGate.releaseStaleSeatInBackground();
		// Pre-warm the entitlement cache in the background
		OnlineLicensingGate.refreshEntitlementCacheInBackground();

		// A failure to register the demo conflict listener is logged as a network error and does
		// not stop activation; the UI is then never told about demo conflicts.
		try {
			DemoConflictMonitor.getInstance().addDemoConflictListener(new DemoConflictUiHandler());
		}
		catch (Exception ex) {
			Debug.log.out("Network error preventing demo conflict manager from running.");
		}

		// The failure alert handler is set up on the line before engines are re-enabled, so it
		// already exists when any re-enable attempt fails.
		EngineAutoEnableFailureAlertHandler.initialize();
		// the engines the user left enabled are enabled again (remote and cloud ones where the licence allows)
		EngineConfigurationManager.INSTANCE.enableEnginesLeftEnabled();
		
		LoadTestUIEventNotificationListeners.initializeDefaultListeners();
		
		// Queues the support, temporary licence, release and server agent checks on their delays;
		// see scheduleBackgroundEvents.
		scheduleBackgroundEvents();

		// Initialize AgentLogMerger to listen for active load tests
		AgentLogMerger.initialize();

		// Both proxy bridges are set up before WebServiceHub starts below: the Eclipse proxy
		// service is made to follow WPI's settings, and the JVM default ProxySelector is replaced
		// by an adapter.
		syncEclipseProxySettings(context);

		syncJavaProxySettings();

		DisplayDeadlockDetector.initialize(context);

		// Shows the fault dialog through runInActiveWindow only when FeatureFaultLog detected
		// faults; with none it returns at once.
		warnOnDisabledFeatures();

		// The admin check runs only on Windows; on other systems no reduced-functionality notice
		// is shown.
		if ( SystemFactory.getInstance().getSystem().isWindows() )
		{
			checkAdminAccess();
		}

		// Wrap asyncExec scheduling in try-catch so failures are reported
		System.out.println("[WpiCore] About to schedule asyncExec for license check and application mode");
		// Everything up to the catch is guarded against Throwable so a workbench or display that
		// is not ready cannot abort activation; the licence check then waits for
		// performWorkbenchDependentSetup.
		try {
			// Only schedule asyncExec if workbench is running
			if (!PlatformUI.isWorkbenchRunning()) {
				System.out.println("[WpiCore] Workbench not running yet - deferring license check to performWorkbenchDependentSetup()");
			} else {
				IWorkbench wb = getWorkbench();
				System.out.println("[WpiCore] Got workbench: " + (wb != null ? "not null" : "NULL!"));
				if (wb != null) {
					Display wbDisplay = wb.getDisplay();
					System.out.println("[WpiCore] Got display: " + (wbDisplay != null ? "not null" : "NULL!"));
					if (wbDisplay != null && !wbDisplay.isDisposed()) {
						System.out.println("[WpiCore] Display is valid, scheduling asyncExec");
						// The runnable catches Throwable itself because anything thrown inside
						// asyncExec surfaces in the UI event loop after start has returned, not in
						// the catch below.
						wbDisplay.asyncExec(new Runnable() {
						@Override
						public void run() {
							System.out.println("[WpiCore] Inside asyncExec Runnable, about to check license version");
							try {
								// Check for license version upgrades before other licensing checks
								LicenseVersionUpgradeHandler.checkAndHandleVersionMismatch();
								System.out.println("[WpiCore] License check completed, checking application mode");
								// The version mismatch handling runs first, then
								// checkApplicationMode, which adds the mode listener and runs the
								// licence dialogs at most once.
								checkApplicationMode();
								System.out.println("[WpiCore] Application mode check completed");
							} catch (Throwable t) {
								System.out.println("[WpiCore] ERROR in asyncExec: " + t.getMessage());
								t.printStackTrace();
							}
						}
					});
					System.out.println("[WpiCore] asyncExec scheduled successfully");
				} else {
					System.out.println("[WpiCore] WARNING: Display is null or disposed, cannot schedule asyncExec");
				}
			} else {
				System.out.println("[WpiCore] WARNING: Workbench is null, cannot schedule asyncExec");
			}
			}
		} catch (Throwable t) {
			System.out.println("[WpiCore] ERROR getting workbench/display for asyncExec: " + t.getMessage());
			t.printStackTrace();
		}

        //Start background web services
        WebServiceHub.start( true, true, false );

		// getWorkbench throws IllegalStateException when no workbench has been created; that case
		// and a non-running workbench both leave schedulePostActivationEvents to
		// performWorkbenchDependentSetup.
		try {
			if (PlatformUI.isWorkbenchRunning()) {
				schedulePostActivationEvents();
			} else {
				System.out.println("[WpiCore] Workbench not ready - deferring post-activation events");
			}
		} catch (IllegalStateException e) {
			// Workbench not created yet, defer these tasks
			System.out.println("[WpiCore] Workbench not created yet - deferring post-activation events");
		}

		System.out.println("[WpiCore] start() method completed successfully at " + System.currentTimeMillis());
    }

	/**
	 * Performs workbench-dependent setup tasks once the workbench is available.
	 */
	public void performWorkbenchDependentSetup() {
		// Meant for the UI thread: ensureDisplayInitialized uses Display.getCurrent and only falls
		// back to Display.getDefault with a warning.
		System.out.println("[WpiCore] performWorkbenchDependentSetup() called at " + System.currentTimeMillis());

		IWorkbench workbench = getWorkbench();

		ensureDisplayInitialized();

		EditorManager.getInstance().setWorkbench(workbench);
		EditorManager.initRepositoryListener(workbench);

		ViewManager.getInstance().setWorkbench(workbench);

		// Controller errors can be logged from any thread; each is handed to the UI thread with
		// displayExec and added to the one MultiDetailedErrorDialog instance held by this logger.
		ControllerLogging.setLogger(new ControllerLogging.ControllerLoggable()
		{
			final MultiDetailedErrorDialog dialog =
				new MultiDetailedErrorDialog();
			public void log(final DetailedError error)
			{
				AsyncUpdater.displayExec(new Runnable()
				{
					public void run()
					{
						// Runs on the UI thread, so addError never touches the dialog from the
						// logging thread.
						dialog.addError(error);
					}
				});
			}
		});

		// Initialize app state monitor (requires workbench)
		AppStateMonitor.getInstance();

		// Initialize image cache
		WPImageCache.getInstance();

		// Initialize prohibit testcase modification handler
		ActiveReplayTestcaseModificationProhibiter.init(workbench);
		ActiveLoadTestModificationProhibiter.init(workbench);

		// Initialize repository manager
		initializeRepositoryManager();

		// Register the CloudWatch load test listener once the workbench is available
		CloudWatchLoadTestListener.register();

		// Attaches the listeners when start() could not; once attached, they are not added again.
		attachWorkbenchShutdownListener();

		// Check for license version upgrades before other licensing checks
		Display display = workbench.getDisplay();
		// The licence version check and checkApplicationMode are posted again here; if start
		// already ran them, checkApplicationMode returns at once through
		// _application_mode_checked.
		if (display != null && !display.isDisposed())
		{
			display.asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						LicenseVersionUpgradeHandler.checkAndHandleVersionMismatch();
						checkApplicationMode();
					} catch (Throwable t) {
						System.out.println("[WpiCore] ERROR in license/mode check: " + t.getMessage());
						t.printStackTrace();
					}
				}
			});
		}

		// Sets up the credential prompt, the licence validator and the multiple-licence warning on
		// a UI timer; see schedulePostActivationEvents.
		schedulePostActivationEvents();

		System.out.println("[WpiCore] performWorkbenchDependentSetup() completed successfully");
	}

	/**
	 * Hands out a wrapper that hides the executor's configuration methods; calling shutdown on it
	 * still stops the shared scheduler for every user.
	 */
	public ScheduledExecutorService getBackgroundEventService()
	{
		return Executors.unconfigurableScheduledExecutorService(
			_deferred_background_task_scheduler);
	}

	/**
	 * Enables the license check dialog to be shown on startup if unlicensed.
	 * This should be called after the workbench window is fully initialized.
	 */
	public static void enableLicenseCheckDialog()
	{
		// Called once the workbench window is ready; it allows the welcome dialog and reruns the
		// licence check, while the one-time setup in checkApplicationMode is unaffected.
		Debug.log.out("[WpiCore] License check dialog enabled");
		System.out.println("[WpiCore] License check dialog enabled");
		// Set before the call so this run of checkApplicationLicenseMode may open the welcome
		// dialog when no password is stored.
		_allowLicenseCheckDialog = true;
		checkApplicationLicenseMode();
	}

	/**
	 * Detect current application licensing mode, notify any user intervention if deemed
	 * necessary and advise listeners of the current level. Must be invoked from the
	 * UI thread.
	 */
	private static void checkApplicationLicenseMode()
	{
		// Needs an active workbench window; off the UI thread getActiveWorkbenchWindow returns
		// null and this line throws.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		FixedIdentity portalid = SystemProperties.getInstance().getPortalCredentials();
		ApplicationMode.Mode bestMode = ApplicationMode.getInstance().getBestLicensedMode();

		// Check for valid username AND password (non-empty)
		boolean hasValidCredentials = portalid != null && portalid.getPassword() != null && !portalid.getPassword().isEmpty();

		// Only the password is tested. A stored password with a best mode other than DEMO runs the
		// obsolete-licence scan; no password, or best mode DEMO, opens the welcome dialog when
		// _allowLicenseCheckDialog is true and does nothing otherwise.
		if (hasValidCredentials && bestMode != ApplicationMode.Mode.DEMO) {
			// If any license record is obsolete, run an automatic update check in the background.
			Iterator iterator = PrivilegeManager.getInstance().getPrivilegeSets().iterator();
			// Stops at the first obsolete PrivilegeSet, so at most one silent update check is
			// scheduled however many licences are obsolete.
			while (iterator.hasNext()) {
				PrivilegeSet ps = (PrivilegeSet) iterator.next();
				if (ps.isObsolete()) {
					LicenseUpgradeChecker.scheduleAutomatedUpdateCheck(portalid); //silent
					break;
				}
			}
		}
		else if (_allowLicenseCheckDialog) {
			// No valid credentials - show welcome dialog
			AccountActionDialog.openWelcomeOnStartup( shell );
		}
		
		// The demo advisor and the mode notification run on every path, whether or not a dialog
		// was shown; the advisor is started once a session (it re-checks on its own actions).
		if (!_demo_advisor_started) {
			// Marked before the dialog is created, so a re-entrant call cannot start a second
			// advisor.
			_demo_advisor_started = true;
			new DemoAdvisorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider()).start();
		}

		// Runs on every path, so listeners, including the ModeChangeListener added by
		// checkApplicationMode, hear the current mode and refresh the title and views.
		ApplicationMode.getInstance().notifyNewMode();
	}

	/**
	 * Set up processes to notify the UI if any new licensing changes occur once the base
	 * licensing is established. Must be invoked from the UI thread.
	 */
	private static void checkApplicationMode()
	{
		// start() and performWorkbenchDependentSetup() both ask for it; it runs once.
		if (_application_mode_checked)
			return;
		// The flag is set before the listener is added and the check runs, so a re-entrant call
		// during the check returns as well.
		_application_mode_checked = true;
		// Added before checkApplicationLicenseMode so its closing notifyNewMode already reaches
		// this listener, which schedules the title and view refresh.
		ApplicationMode.getInstance().addListener( new ModeChangeListener() );
		checkApplicationLicenseMode();
	}

    /**
	 * Sync up the Wpi proxy settings to the core Eclipse proxy settings. This allows
	 * external accesses with host/port pairs like
	 * ProxyConfigurationManager.getInstance().getCurrentNetworkProxySettings()
	 * to retrieve the correct information from the core Eclipse proxy manager.
	 *
	 * @param context the bundle context used to track the Eclipse proxy service
	 */
    private static void syncEclipseProxySettings( BundleContext context )
    {
		// The listener is registered before init pushes the current settings, so a change made in
		// between still reaches the Eclipse proxy service.
		ProxySettingSynchronizer listener = new ProxySettingSynchronizer( context );
		ProxyConfigurationManager proxy_manager = ProxyConfigurationManager.getInstance();
		proxy_manager.addProxyConfigurationChangeListener( listener );

		listener.init( proxy_manager );
	}

	/**
	 * Install a ProxySelector adapter so that Java networking uses WPI's proxy settings.
	 */
	private static void syncJavaProxySettings()
	{
		try
		{
			// set up an adapter allowing native Java networking support to make use of WPI's
			// proxy settings
			ProxySelector oldselector = ProxySelector.getDefault();
			// The previous default selector is passed to the adapter's constructor; if building or
			// installing the adapter throws, the old default stays and only a log entry is
			// written.
			ProxyAddressFactoryToSunProxySelectorAdapter adapter =
				new ProxyAddressFactoryToSunProxySelectorAdapter(oldselector);
			ProxySelector.setDefault(adapter);
		}
		catch (Exception ex)
		{
			Debug.log.out("WpiCore.syncJavaProxySettings() - unable to establish API bridge",
				ex);
		}
	}
    
    private void initializeRepositoryManager(){
    	RepositoryManager repoman = RepositoryManager.getInstance();
        repoman.initializeSaveManager( new CoreRepoSaveManager() );
        
        //we need to be notified when a repository is added to the repo manager so
        //that we can register repository listeners.  we need to listen to the repository
        //list instead of MultiRepositoryListener because the repository may be loaded background
        repoman.getRepositoryList().addObserver( new ListObserver() {
			
			@SuppressWarnings("unused")
			public void elementsRetained(List source, Collection elements) {
			}
			@SuppressWarnings("unused")
			public void elementsRemoved(List source, Collection elements) {
			}
			public void elementsRemoved(List source) {
			}
			@SuppressWarnings("unused")
			public void elementRemoved(List source, Object element, int index) {
			}
			@SuppressWarnings("unused")
			public void elementReplaced(List source, int index) {
			}
			@SuppressWarnings("unchecked")
			public void elementsAdded(List source, int index, int addedCount) {
				// Takes the block just added, e.g. index 2 with addedCount 3 covers positions 2, 3
				// and 4; entries that are not WptRepository are skipped.
				List<Repository> repos = source.subList( index, index + addedCount );
				
				for ( Object obj : repos )
				{
					if ( !( obj instanceof WptRepository ) )
					{
	                    continue;
	                }

					final WptRepository repo = (WptRepository)obj;
					// A repository the user made read-only in the upgrade prompt is put in
					// _ignoredevents; when it next shows up in an add event it is taken out of the
					// set and skipped once, so the prompts are not shown for it again.
					if(_ignoredevents.remove(repo)){
						continue;
					}

                    // Extended repositories get the failure handler as a listener before any
                    // dialog is posted.
                    if ( repo instanceof ExtendedWptRepository )
                        repo.addRepositoryListener( ExtendedRepositoryFailureHandler.getInstance() );

					// Exactly one branch applies: a non-writable file is kept from saving and
					// warned about; otherwise a saved format older than the next save format asks
					// about upgrading; otherwise a non-extended repository runs the ignore-list
					// check.
					if(!repo.isWriteEnabled()){
                        //do not persist changes to a file that can not be written.
                        repo.setSaveOnShutdownClose(false);
						// The dialog is posted with asyncExec so it opens on the UI thread
						// whichever thread raised the add event.
						getWorkbench().getDisplay().asyncExec( new Runnable() {
                            public void run()
                            {
                                // Each non-writable repository gets its own warning dialog on the
                                // active window's shell.
                                RepositoryWarningDialog dlg = new RepositoryWarningDialog(ActiveWindowShellProvider.INSTANCE.getShell(), repo);
                                dlg.open();
                            }
                        } );
					}else if(repo.getLastSavedFormatVersion() < repo.getNextSaveFormatVersion()){
						// Example: a file last saved in format 3 when the next save writes format
						// 4 takes this branch, since 3 < 4.
						getWorkbench().getDisplay().asyncExec( new Runnable() {
                            public void run()
                            {
                                MessageDialog dialog = new MessageDialog( 
                                        ActiveWindowShellProvider.INSTANCE.getShell(), 
                                        TextFactory.getText( "WpiCore.repo_upgrade_warning.title" ), 
                                        null,
                                        TextFactory.getText( "WpiCore.repo_upgrade_warning", new Object[] { repo.getFilePath() } ),
                                        MessageDialog.WARNING, 
                                        new String[] { 
                                            TextFactory.getText( "WpiCore.repo_upgrade_warning.accept" ),
                                            TextFactory.getText( "WpiCore.repo_upgrade_warning.readonly" ),
                                            TextFactory.getText( "WpiCore.repo_upgrade_warning.close" ) }, 2 );
                                
                                // Buttons map to 0 accept, which changes nothing, 1 read only and
                                // 2 close; 2 is the default, and the default case also handles any
                                // other return code, such as the dialog being closed without a
                                // button.
                                int rc = dialog.open();
                                switch ( rc )
                                {
                                    case 0:
                                        break;
                                    case 1:
                                        // Read-only also stops saving at shutdown, and the
                                        // repository is put in _ignoredevents before state
                                        // listeners are notified.
                                        repo.setReadOnly( true );
                                        repo.setSaveOnShutdownClose(false);
                                        _ignoredevents.add(repo);
                                        RepositoryManager.getInstance().notifyRepositoryStateChanged( repo );
                                        break;
                                    default:
                                        // Closes the repository without saving and passes its path
                                        // to RecentlyUsedSupport.justClosed.
                                        RepositoryManager.getInstance().closeWithoutSave( repo );
                                        RecentlyUsedSupport.justClosed( repo.getFilePath() );
                                        return;
                                }
                            }
                        } );
					}
					else if (!(repo instanceof ExtendedWptRepository )) {
						
						//for traditional repositories, check the format upgrade ignore list
                    	getWorkbench().getDisplay().asyncExec( new Runnable() {
                            public void run()
                            {
        						try
								{
                		            // Compares by canonical path; an IOException while resolving
                		            // it is logged and the runnable ends.
                		            String repo_path = repo.getSource().getCanonicalPath();
                                    if ( !SystemProperties.getInstance().isRepositoryOnFormatUpgradeIgnoreList( repo_path ) )
                                        return;
								}
        						catch (IOException e)
								{
        							Debug.log.out("WpiCore.run() - How can the file path we got from the repository be invalid?", e);
        							return;
								}
                            }
                        } );
					}
				}
			}

			@SuppressWarnings("unused")
			public void error(List source, String message, int index) {
			}

			// Synchronized because repositories are added here from the UI thread in the upgrade
			// dialog and removed from whichever thread delivers add events.
			private final Collection<Repository> _ignoredevents = 
				Collections.synchronizedCollection(new LinkedList<Repository>());
		} );
    }


	/**
	 * Static inner class representing the eclipse proxy synchronizers.
	 */
	static class ProxySettingSynchronizer implements ProxyConfigurationChangeListener
	{
		/**
		 * Tracks the OSGi IProxyService; getService returns null while no such service is
		 * registered, and the methods here then do nothing.
		 */
		private final ServiceTracker _tracker;

		/**
		 * Constructor to obtain a service tracker object.
		 *
		 * @param context context of this bundle
		 */
		public ProxySettingSynchronizer( BundleContext context )
		{
			// Opened right away so init can ask for the service straight after construction.
			_tracker = new ServiceTracker( context, IProxyService.class.getName(), null );
			_tracker.open();
		}

		public void init( ProxyConfigurationManager manager )
		{
			// With no proxy service, nothing is applied, including the switch-off of system
			// proxies.
			IProxyService service = (IProxyService)_tracker.getService();
			if ( service == null )
				return;

			//don't allow the system defaults to override
			service.setSystemProxiesEnabled( false );

			applySettings( service, manager.getNetworkProxySettings() );
		}

		private void updateProxyData( IProxyData data, String host, int port )
		{
			// A null host is stored as an empty string; the port is copied as given.
			if ( host == null )
				host = "";
			data.setHost( host );
			data.setPort( port );
		}

		/**
		 * Invoked after a change in the proxy configuration.
		 *
		 * @param settings current browser proxy settings
		 */
		public void proxyConfigurationChanged( BrowserProxySettings settings )
		{
			// The service is looked up on every change, so one registered after startup still
			// receives later changes even if init found none.
			IProxyService service = (IProxyService)_tracker.getService();
			if ( service == null )
				return;
			
			applySettings( service, settings );
		}
		
		private void applySettings( IProxyService service, BrowserProxySettings settings ){
			// Null settings leave the Eclipse proxy data unchanged.
			if(settings == null)
				return;
			
			// Only the HTTP and HTTPS proxy entries are updated; other proxy types keep their
			// data.
			IProxyData http_proxy = service.getProxyData( IProxyData.HTTP_PROXY_TYPE );
			updateProxyData( http_proxy, settings.getHttpProxyHost(), 
					settings.getHttpProxyPort() );

			IProxyData https_proxy = service.getProxyData(IProxyData.HTTPS_PROXY_TYPE);
			updateProxyData( https_proxy, settings.getHttpsProxyHost(), 
					settings.getHttpsProxyPort());

			try
			{
				// If writing the data fails, the CoreException status goes to the plugin log and
				// the enabled flag below is still applied.
				service.setProxyData( new IProxyData[] { http_proxy, https_proxy });
			}
			catch ( CoreException ce )
			{
				WpiCore.getDefault().getLog().log( ce.getStatus() );
			}

			service.setProxiesEnabled( settings.useProxy() );
		}
	}

    private void scheduleBackgroundEvents()
	{
        // The support expiration check always runs about one minute after activation.
        _deferred_background_task_scheduler.schedule( new SupportExpirationChecker(),
			1, TimeUnit.MINUTES );

        // Worked: 30 x 24 x 60 x 60 x 1000 = 2,592,000,000 ms, larger than the int maximum
        // 2,147,483,647, so the factors are long literals to avoid overflow.
        long thirty_days = 30L * 24L * 60L * 60L * 1000L;
        long next_month = System.currentTimeMillis() + thirty_days;
        // Only the temporary licence expiring soonest is checked against the 30-day window.
        PrivilegeSet next_expiring =
			PrivilegeManager.getInstance().getNextExpiringTemporaryLicense();
        // Schedules the temporary licence check only if such a licence exists and expires before
        // now plus 30 days; e.g. one expiring in 10 days qualifies, one in 45 days does not, and
        // none at all skips it.
        if ( next_expiring != null &&
			 next_expiring.getExpiration().getTime() < next_month )
        {
            _deferred_background_task_scheduler.schedule( new TemporaryLicenseChecker(),
				1, TimeUnit.MINUTES );
        }
        
        // The release check is queued through NewReleaseChecker, not this scheduler, three minutes
        // out.
        if(SystemProperties.getInstance().isNewVersionReminderEnabled())
        	NewReleaseChecker.scheduleIn(3, TimeUnit.MINUTES);
        
        // Server agent background activity starts after 8 seconds only when the system property
        // asks for it to be always active.
        if ( SystemProperties.getInstance().isServerMonitoringAlwaysBackgroundActive() )
        {
	        // enable server agent background activity
	        _deferred_background_task_scheduler.schedule(
	        	new ServerAgentBackgroundActivityEnabler(), 8, TimeUnit.SECONDS );
        }
	}
    
    /**
	 * Display a warning notification if the FeatureFaultLog identifies any problems
	 * with the current VM instance.
	 */
	private void warnOnDisabledFeatures()
	{
		final Set<FeatureFaultLog.Feature> disabled = FeatureFaultLog.getDetectedFaults();
		if ( disabled.isEmpty() )
			return;
		WorkbenchUtils.runInActiveWindow( new WorkbenchWindowTask()
		{
			public void run( IWorkbenchWindow window )
			{
			    StringBuilder disabledbuf = new StringBuilder();
    			for ( FeatureFaultLog.Feature badfeature : disabled )
    			{
    			    // Each feature becomes one line starting with a bullet and ending in a
    			    // newline; two faults give two lines, passed together as the single argument
    			    // of the FeatureFault.message text.
    			    disabledbuf.append( "\u2022 " ).append( badfeature.getDescription() ).append( '\n' );
    			}
    			MessageDialogUpdate.openError( window.getShell(),
    				TextFactory.getText( "FeatureFault.title" ),
    				TextFactory.getText( "FeatureFault.message", new Object[] { disabledbuf.toString() } ) );
			}
	    } );
	}
    
    /**
     * Posts a UI timer with a 1 ms delay, so the prompt delegate, the portal licence validator and
     * the multiple-licence warning are set up on the UI thread once the event loop next runs
     * timers; getWorkbench throws if no workbench exists yet.
     */
    private void schedulePostActivationEvents()
    {
		// Run shortly after workbench activation
        getWorkbench().getDisplay().timerExec(1, new Runnable(){
			
			public void run()
			{
			    // set the global delegate prompt allowing background modal prompting
	            UiPromptAccess.INSTANCE.setInterativeCredentialPrompt(
	                AuthenticationRequiredDialog.LISTENER );

	            // The licence validator is installed only here, so until this timer fires
	            // PrivilegeManager has no validator from this class.
	            PrivilegeManager.getInstance().setLicenseValidator(
	                new PortalLicenseValidator() );

                //check and report any multi-license issues
				MultipleLicensesWarning.warnIfNecessary();
			}
		});
    }
    
    private void initializeUsageLogging()
    {
		// Usage logging is switched off on every start; prepareForWorkbenchShutdown still calls
		// shutdown and queues an upload task.
		UsageLoggingManager.setLoggingEnabled( false );
    }

    private static void scheduleBackgroundLogUpload()
    {
		// The upload runs on the shared background executor, which stop later gives 3 seconds to
		// finish before forcing it down.
		CoreThreadUtils.getBackgroundTaskExecutorService().submit(
			UsageLoggingManager.createUploadTask() );
	}

    private void attachWorkbenchShutdownListener()
    {
        // Attached twice, the repository save listener would write an empty list of open
        // repositories after its first call closed them.
        if (_shutdown_listeners_attached) return;
        // Set before the listeners are added, so a second call from the asyncExec retry in start
        // or from performWorkbenchDependentSetup returns at the check above.
        _shutdown_listeners_attached = true;
        IWorkbench workbench = getWorkbench();
        // Three workbench listeners are added in this order: the busy-state check that can veto
        // shutdown, the cloud engine prompt, and the repository save.
        workbench.addWorkbenchListener(createBusyStateListener());
        workbench.addWorkbenchListener(createCloudEngineTerminationCheck());
        workbench.addWorkbenchListener(createRepositorySaveListener());
        workbench.addWindowListener( new IWindowListener() {
			public void windowOpened( IWorkbenchWindow window ) { }
			public void windowActivated( IWorkbenchWindow window ) { }
			public void windowDeactivated( IWorkbenchWindow window ) { }
			
			public void windowClosed( IWorkbenchWindow window )
            {
			    // Shutdown preparation runs only when the workbench reports a single window at
			    // close time; closing one of several windows does nothing.
			    if ( window.getWorkbench().getWorkbenchWindowCount() == 1 )
				    prepareForWorkbenchShutdown();
            }
        } );
    }
    
    /**
     * @return an implementation of IWorkbenchListner that stores the
     * 			repository meta data on exit
     */
    private IWorkbenchListener createRepositorySaveListener(){
    	return new IWorkbenchListener(){
			public void postShutdown(IWorkbench workbench) {
				//no-op
			}
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
			    // Always save the list of currently loaded repositories for the next startup
			    java.util.List<String> repoPaths = RepositoryManager.getInstance().getRepositoryFilePaths();
			    // The paths are read before RepositoryManager.close below, so the repositories
			    // open at shutdown are what reach the currently used list.
			    Debug.log.out("preShutdown: Saving " + repoPaths.size() + " repository paths to currently_used.jso");
			    for (String path : repoPaths) {
			        Debug.log.out("  - " + path);
			    }
			    RecentlyUsedSupport.getCurrentlyUsedInstance().setList(repoPaths);

			    // Close repositories only if they are to be saved on application shutdown
			    if(SystemProperties.getInstance().willSaveRepositoryOnApplicationShutdown()){
				    // Repositories are closed only when the shutdown save preference is on;
				    // otherwise they are left open at exit.
				    RepositoryManager.getInstance().close();
			    }
			    // This listener never vetoes shutdown.
			    return true;
			}
    	};
    }

	private static IWorkbenchListener createCloudEngineTerminationCheck()
	{
		return new IWorkbenchListener()
		{
			public boolean preShutdown( IWorkbench workbench, boolean forced )
			{
				// A forced shutdown skips the prompt; otherwise the dialog appears only while at
				// least one cloud engine configuration is not terminated.
				if ( !forced )
				{
					CloudEngineStateManager cloudmanager =
						EngineConfigurationManager.INSTANCE.getCloudEngineManager();
					int cloud_engines =
						cloudmanager.getUnterminatedCloudConfigurationCount();
					if ( cloud_engines > 0 )
					{
						// The dialog opens on the active window's shell; this listener returns
						// true however it is closed.
						new TerminateCloudEnginesDialog(
							workbench.getActiveWorkbenchWindow().getShell(),
							"c.w.p.w.e.l.TerminateCloudEnginesDialog.AT_SHUTDOWN" ).open();
					}
				}

				return true;
			}
			
			public void postShutdown( IWorkbench workbench )
			{
				//no-op
			}
		};
	}

	/**
	 * @return a listener that will abort the closing of the application if
	 * the user has active jobs running and declines to stop them
	 */
	private static IWorkbenchListener createBusyStateListener()
	{
		return new IWorkbenchListener()
		{
			public void postShutdown( IWorkbench workbench ) {
				//no-op
			}
			public boolean preShutdown( IWorkbench workbench, boolean forced )
			{
				// A null state, or a process that is not a recorder, replayer or load test
				// controller, lets shutdown continue without a prompt.
				AppState state = AppStateMonitor.getInstance().getState();
				if ( state == null )
					return true;

				Object proc = state.getProcess();
				if ( proc instanceof Recorder )
				{
					// If the user cancels, false vetoes the shutdown and recording is left as it
					// is; otherwise recording stops and its browser is closed.
					if ( !promptContinueShutdown(workbench, forced,
							TextFactory.getText("WpiCore.shutdown_recording")))
						return false;

					// stop the recorder before continuing
					Recorder recorder = (Recorder)proc;
					// Recording is turned off before the browser is closed; a recorder without a
					// browser only stops recording.
					recorder.setRecording( false );
					Browser browser = recorder.getBrowser();
					if ( browser != null )
					{
						browser.close( true );
					}
				}
				else if ( proc instanceof Replayer )
				{
					// Same pattern for a replay: a veto leaves it running, agreement asks it to
					// stop.
					if ( !promptContinueShutdown(workbench, forced,
							TextFactory.getText("WpiCore.shutdown_replay")))
						return false;

					// ask the replayer to end a little more gracefully
					Replayer replayer = (Replayer)proc;
					// requestStop asks the replayer to end; this listener does not wait for it to
					// finish.
					replayer.requestStop();
				}
				else if ( proc instanceof LoadtestController )
				{
					// For a load test, agreement halts the controller before shutdown continues.
					if ( !promptContinueShutdown(workbench, forced,
							TextFactory.getText("WpiCore.shutdown_loadtest")))
						return false;

					// tell the load test run to stop
                    LoadtestController testcontroller = (LoadtestController) proc;
                    // halt is called and shutdown continues without waiting here.
                    testcontroller.halt();
				}
				
				return true;
			}
			
			private boolean promptContinueShutdown(IWorkbench workbench, boolean forced,
					String message){
				// Forced shutdowns are never vetoed, so the activity is stopped without asking.
				if(forced)
					return true;
				
				// Button 0 confirms shutdown and button 1, Cancel, is the default, so pressing
				// Enter or closing the dialog keeps the application running.
				MessageDialog dialog = new MessageDialog(workbench.getActiveWorkbenchWindow().getShell(),
						TextFactory.getText( "WpiCore.shutdown_activity.title" ),
						null,
						message,
						MessageDialog.WARNING,
						new String[] {TextFactory.getText("WpiCore.shutdown.button"), IDialogConstants.CANCEL_LABEL}
						, 1);
				
				if(dialog.open() == 0){
					return true;
				}
				
				return false;
			}
		};

	}

	/**
	 * Perform shutdown tasks and processing when the entire workbench
	 * is closing.
	 */
	void prepareForWorkbenchShutdown()
	{
		// Usage logging is shut down before the upload is queued, so the upload task is created
		// after logging has stopped.
		UsageLoggingManager.shutdown();
        scheduleBackgroundLogUpload();
	}

	public String getPluginVersion() {
        return getBundle().getHeaders().get("Bundle-Version").toString();
	}
	
	
	
	
	
	
	
	
	
	//System Summary
    private String genLogSection(ISystemSummarySection sum) {
        // Lets a system summary section write into a PrintWriter over a StringWriter and returns
        // the text; closing the writer flushes it first.
        final StringWriter out = new StringWriter();
        final PrintWriter writer = new PrintWriter(out);
        sum.write(writer);

        writer.close();
        return out.toString();
    }
    
    /**
     * Try to reset browser settings in case of crash.
     */
    private void restoreSavedBrowserSettings()
    {
        try
        {
            final SavedBrowserConfig savedBrowser = new SavedBrowserConfig();
            final boolean browser_config_ok = savedBrowser.open();
            // If the saved configuration cannot be opened, nothing is restored or cleared.
            if ( !browser_config_ok )
                return;
            
            BrowserConfigurationManager bcm =
                BrowserConfigurationManager.getInstance();
            final Browser browser = bcm.getBrowser( savedBrowser.getBrowserName() );
            // A saved browser name with no matching configured browser has its saved data cleared
            // without asking.
            if ( browser != null )
            {
                WorkbenchUtils.runInActiveWindow( new WorkbenchWindowTask()
                {
                    public void run( IWorkbenchWindow window )
                    {
                        try
                        {
                            // Whether the user accepts or declines, saveEmpty clears the saved
                            // configuration afterwards, so the question is asked once per saved
                            // backup.
                            if ( MessageDialog.openQuestion( window.getShell(),
                                TextFactory.getText( "WpiCore.backup_restore_title" ),
                                TextFactory.getText( "WpiCore.backup_restore_message" ) ) )
                            {
                                browser.setProxySettings( savedBrowser.getSettings() );
        
                                // we forced the proxy settings to be whatever we wanted,
                                // so don't allow any code to restore the previous ones,
                                // which will be the values being overwritten after a crash
                                browser.setCurrentProxySettings( null );
                            }
                            
                            savedBrowser.saveEmpty();
                        }
                        catch ( Exception ex )
                        {
                            Debug.log.out( "WpiCore.restoreSavedBrowserSettings() - unable to restore",
                                ex );
                            // A failure while applying is logged and reported, and saveEmpty is
                            // then skipped, so the backup stays for the next attempt.
                            ErrorDialog.openError( window.getShell(), null, null,
                                new Status( IStatus.ERROR, "com.dalvinia.wpicore", 0,
                                    TextFactory.getText(
                                        "WpiCore.backup_restore_failed_message" ), ex ) );
                        }
                    }
                } );
            }
            else
            {
                // no such browser, so discard the saved configuration
                savedBrowser.saveEmpty();
            }
        }
        catch ( Exception ex )
        {
            // Any failure while opening or looking up the configuration is logged and reported in
            // an error dialog in the active window.
            Debug.log.out( "WpiCore.restoreSavedBrowserSettings()", ex );
            WorkbenchUtils.runInActiveWindow( new WorkbenchWindowTask()
            {
                public void run( IWorkbenchWindow window )
                {
                    ErrorDialog.openError(
                        window.getShell(),
                        null,
                        null,
                        new Status( IStatus.ERROR, "com.dalvinia.wpicore", 0,
                            TextFactory.getText( "WpiCore.browser_config_check_failed" ),
                            ex ) );
                }
            } );
        }
    }

	/**
	 * Basic functions, such as recording, are not available to non-admin users. Display
	 * a notification that this is mostly so.
	 */
	private void checkAdminAccess()
	{
		if ( !hasReducedFunctionality() )
			return;

		WorkbenchUtils.runInActiveWindow( new WorkbenchWindowTask()
		{
			public void run( IWorkbenchWindow window )
			{
				MessageDialog dialog = new MessageDialog( window.getShell(),
					TextFactory.getText( "WpiCore.reducedFunctionality.title" ), null,
					TextFactory.getText( "WpiCore.reducedFunctionality.message" ),
					MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0 );
				// Non-blocking, so open returns immediately and activation is not held up until
				// the user clicks OK.
				dialog.setBlockOnOpen( false );
				dialog.open();
			}
		} );
	}

	private boolean hasReducedFunctionality()
	{
		// Admin rights are probed by reading the processor utilisation counter: success means full
		// functionality; a PerformanceMonitorException, or no local monitor at all, counts as
		// reduced.
		ISystemPerformanceMonitor monitor =
			SystemFactory.getInstance().getSystem().getLocalPerformanceMonitor();

		if ( monitor != null )
		{
			try
			{
				// this fails if not admin
				monitor.getCounter( PredefinedCounterDescriptor.PROCESSOR_UTILIZATION );
				return false;
			}
			catch ( PerformanceMonitorException e )
			{
			}
		}

		return true;
	}

	/**
	 * Get the physical path of the resource underneath this plugin
	 *
	 * @param filename the name of the file to resolve the physical path for
	 * @return absolute path to the file
	 */
	public String getPath( String filename )
	{
		// Resolves the bundle entry to a local file URL and returns its path; any exception during
		// resolving gives null.
		URL resource = getBundle().getEntry( filename );

		try
		{
			return Platform.resolve( resource ).getPath();
		}
		catch ( Exception ex )
		{
			return null;
		}
	}
	
    public void ensureDisplayInitialized() {
        // Returns at once if start or an earlier call already did this work.
        if (_displayInitialized)
            return;
        
        Display display = Display.getCurrent();
        if ( display == null )
        {
            // This shouldn't happen - this method should be called from UI thread
            System.out.println( "[WpiCore] WARNING: ensureDisplayInitialized() called from non-UI thread!" );
            // Off the UI thread it falls back to Display.getDefault, which creates the default
            // display on the calling thread if none exists.
            display = Display.getDefault();
        }
        
        System.out.println( "[WpiCore] Completing deferred Display initialization" );
        
        // Complete the initialization that was deferred
        ColorCache.initialize(display);
        AsyncUpdater.getInstance().setDisplay(display);
        _clipboard = new Clipboard(display);
        // Set only after all three pieces exist, so an exception above leaves the flag false and a
        // later call tries again.
        _displayInitialized = true;
        
        System.out.println( "[WpiCore] Display initialization complete" );
    }

	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// Clear the online entitlement callback and reset the active flag so that
		// the "active" state does not persist across bundle stop/start cycles.
		PrivilegeManager.setOnlineEntitlementCheck(null);
		OnlineEntitlementState.setActiveEntitlement(false);

		super.stop(context);

		// The CloudWatch parts are torn down in reverse of their setup: initializer, listener,
		// then the holder that start filled.
		CloudWatchInitializer.shutdown();
		CloudWatchLoadTestListener.unregister();
		CloudWatchMonitorServiceHolder.set(null);

		// Pending deferred checks are dropped rather than waited for, while the shared background
		// executor gets up to 3 seconds, so a queued usage upload can still finish.
		_deferred_background_task_scheduler.shutdownNow();
		timedShutdown( CoreThreadUtils.getBackgroundTaskExecutorService(), 3,
			TimeUnit.SECONDS );

		BrowserLaunchSynchronizer.shutDown();
        
        // unset the global delegate prompt allowing background prompting right now
        UiPromptAccess.INSTANCE.setInterativeCredentialPrompt( null );

		// The default browser's proxy settings are saved for the next start only when TestManager
		// reports its browser configuration as not ok.
		if ( !TestManager.getInstance().getBrowser_config_ok() )
		{
			SavedBrowserConfig savedBrowser = new SavedBrowserConfig();
			Browser browser = BrowserConfigurationManager.getInstance().getDefaultBrowser();
			savedBrowser.setBrowser( browser.getName(), browser.getProxySettings() );
			savedBrowser.save();
		}
		//Save backed system properties
		SystemProperties.getInstance().save();

		//Clean up all of the cached colors
		ColorCache.cleanup();
	}

    private static void timedShutdown( ExecutorService service, long time, TimeUnit unit )
    {
        // Stops new submissions, waits up to the given time, and forces shutdownNow if tasks
        // remain or the wait is interrupted; stop passes 3 seconds.
        service.shutdown();

        try
        {
            boolean terminated = service.awaitTermination( time, unit );
            if ( terminated )
                return;
        }
        catch ( InterruptedException ie )
		{
            Debug.log.out( "WpiCore.timedShutdown() - interrupted while allowing" +
                " background tasks to complete", ie );
		}

        service.shutdownNow();
    }

	/**
	 * Returns the shared instance.
	 */
	public static WpiCore getDefault() {
		// Null until the constructor has run.
		return plugin;
	}

    public Clipboard getClipboard()
    {
        return _clipboard;
    }

    public String getDiagnosticsLogs()
    {
        // Collects the debug logger contents, then four headed sections in fixed order: the last
        // workspace log session, system summary sections, licence summary and system properties;
        // Debug.log is cast to FileAndConsoleLogger, so that logger type must be installed.
        StringBuilder buffer = new StringBuilder( );
        ((FileAndConsoleLogger)Debug.log).copyLogContents( buffer );

        buffer.append( SEPARATOR_START );
        buffer.append( "Workspace log:" );
        buffer.append( SEPARATOR_END );
        buffer.append( getDefault().getCurrentSessionLog( ) );

        buffer.append( SEPARATOR_START );
        buffer.append( "Configuration:" );
        buffer.append( SEPARATOR_END );
        buffer.append( getDefault().getConfigDetails( ) );

        buffer.append( SEPARATOR_START );
        buffer.append( "License info:" );
        buffer.append( SEPARATOR_END );
        buffer.append( PrivilegeManager.getInstance().getSummary() );

        buffer.append( SEPARATOR_START );
        buffer.append( "System props:" );
        buffer.append( SEPARATOR_END );
        buffer.append( SystemProperties.getInstance().getPropertiesAsString() );

        return buffer.toString();
    }

    public String getCurrentSessionLog()
    {
        String workspace = SystemProperties.getWorkspaceLocation();
        String workspace_log = null;

        // With a workspace at ws the file read is ws/.metadata/.log; a missing or empty file gives
        // the "No workspace log to load" text, and a read error returns a message with the
        // exception.
        File f = new File( workspace + WORKSPACE_LOG_DIR, WORKSPACE_LOGFILE );

        if ( f.exists() && f.length() > 0 )
        {
            try
            {
                // The whole file is read into memory and decoded with the platform default
                // charset.
                workspace_log = new String(FileUtilities.loadFile( f ));
            }
            catch ( IOException ex )
            {
                return "Error retrieving workspace log file" + ex;
            }
        }

        if ( workspace_log == null )
        	return "No workspace log to load";

        // Splitting on the "!SESSION" marker keeps only the text after the last marker: "a!SESSION
        // b!SESSION c" splits into a, b and c and returns " c"; a log without the marker is
        // returned whole.
        String[] tmplogs = workspace_log.split( "!SESSION" );

        return tmplogs[tmplogs.length - 1];
    }

    public String getConfigDetails()
    {
        StringBuilder buffer = new StringBuilder();

        // For each system summary extension, in the order from getSortedExtensions, a "System
        // Summary" heading is appended even if creating the section fails; only objects
        // implementing ISystemSummarySection add their text.
        IConfigurationElement[] configElements = getSortedExtensions();
        for ( int i = 0; i < configElements.length; i++ )
        {
            IConfigurationElement element = configElements[i];
            Object obj = null;

            try
            {
                // Uses the Eclipse WorkbenchPlugin to instantiate the class attribute; a
                // CoreException leaves obj null, so only the heading and a log line result.
                obj = WorkbenchPlugin.createExtension(element, "class");
            } catch (CoreException e) {
                Debug.log.out("SupportSendingPage.getConfigDetails(): Exception reading extension");
            }
            // Uses the line.separator system property, so the headings follow the platform's line
            // endings.
            buffer.append( System.getProperty("line.separator") );
            buffer.append( "System Summary" );
            buffer.append( System.getProperty("line.separator") );
            if ( obj instanceof ISystemSummarySection )
            {
                ISystemSummarySection logSection = (ISystemSummarySection) obj;
                String logs = genLogSection( logSection );
                buffer.append( logs );
            } else {
                Debug.log.out("SupportSendingPage.getConfigDetails(): SystemSummary error");
            }
        }
        return buffer.toString();
    }
    
    private void configureOSX()
    {
        PredefinedMetricDefinition[] metrics =
            PredefinedMetricDefinition.REPORT_TXN_METRICS;

        WorkbenchUtils.runInActiveWindow( new WorkbenchWindowTask()
        {
            public void run( IWorkbenchWindow window )
            {
            	SystemProperties props = SystemProperties.getInstance();
                // Set apple menu name to Load Tester
                Display.setAppName("Load Tester");

                boolean bPassValid=false;

                // Let user enter the password
                String strPass="";
                // A stored password is only validated; the prompt below appears only when no
                // password is stored at all.
                if(props.isPasswordSet())
                {
                                        strPass=props.getSystemPassword();
                                        bPassValid=OSXProxySettings.checkSystemPassword(strPass);
                }   

                if (!props.isPasswordSet())
                {
                	PasswordDialog dlg = 
                	        new PasswordDialog( window.getShell(),
                	                                                                        TextFactory.getText("OSXPasswordDialog.title"),
                	                                                                        TextFactory.getText("OSXPasswordDialog.explanation")
                	                                                                        );
	
                		// Loops until checkSystemPassword accepts the entry; any result other than
                		// 0 from open, such as cancel, leaves without storing a password or
                		// touching the proxy.
                		while(!bPassValid)
                		{
		                		int valueReturn=dlg.open();
		                		if(valueReturn !=0)
		                	return; // cancelled         
		                		strPass=dlg.getPassword();
		                		bPassValid=OSXProxySettings.checkSystemPassword(strPass);
                		}
                		// Only a password that checkSystemPassword accepted is stored.
                		props.setSystemPassword(strPass);
                	}

                boolean bProxySettingResult=true;
                try{

                
                	//read what is in the proxysettings.jso file
                	BrowserProxySettings diskSettings = OSXProxySettings.readProxySettingsFromDisk();
                	
                	
                	// The settings from getOriginalOSXSystemProxySettings and the internal proxy
                	// settings built from the recorder's HTTP and HTTPS ports are the two sides of
                	// every comparison below.
                	BrowserProxySettings existingSettings = OSXProxySettings.getOriginalOSXSystemProxySettings();
					
					
					Recorder rec = Recorder.getInstance();
                    BrowserProxySettings proxyRecorderSettings = BrowserLaunchSynchronizer.createSettingsForInternalProxy(rec.getHttpPort(), rec.getHttpsPort());
                    
                
                	// The backup read from disk is compared with the recorder proxy: a different
                	// host makes the current system settings the default configuration, the same
                	// host deletes the backup, and a backup without an HTTP host is discarded.
                	if (diskSettings != null)
                	{
                		if (diskSettings.getHttpProxyHost() != null)
                		{
                			// Both hosts are trimmed and compared ignoring case, so " Host" and
                			// "host" count as the same.
                			String strDiskHost = diskSettings.getHttpProxyHost().trim();
                			String strRecorderHost = proxyRecorderSettings.getHttpProxyHost().trim();
                			if (!strDiskHost.equalsIgnoreCase(strRecorderHost) )
                			{
                				//this is not what we were using, so nothing is original
                				ProxyConfigurationManager.getInstance().setDefaultConfiguration(existingSettings);
                			}
                			else //is what we were using, so delete what was saved, because it is known to be what we were using
                			{
								OSXProxySettings.deleteBackupProxySettings();

                			}
                		}
                		else
                		{
                			//original was not valid, throw away
							diskSettings=null;
                		}
                	}
                    
                    
                    // System settings without a proxy delete any backup; with a proxy whose host
                    // differs from the recorder's they are saved to disk and made the default, and
                    // otherwise the system proxy is set to the recorder settings.
                    if (!existingSettings.useProxy())
                    {
                    	//We were told we were not using a proxy, delete proxysettings file,
                    	//if there is one
                    	OSXProxySettings.deleteBackupProxySettings();                    

                    }
                    else
                    {
                    	String strExistingProxyHost = existingSettings.getHttpProxyHost();
                    	String strRecorderHost = proxyRecorderSettings.getHttpProxyHost() ;
                    	if (!strExistingProxyHost.equalsIgnoreCase(strRecorderHost))
                    	{
                    		OSXProxySettings.saveProxySettingsToDisk(existingSettings);
                			// Only this call's result feeds bProxySettingResult; false produces
                			// the error dialog after the try block.
                			bProxySettingResult=ProxyConfigurationManager.getInstance().setDefaultConfiguration(existingSettings);                    
							ProxyConfigurationManager.getInstance().initDefaultBrowserProxySettings();
                    	}
                    	else
                    	{
                    		//force  set proxy to our recorder settings
                    		OSXProxySettings.setOSXSystemHTTPProxy(proxyRecorderSettings);
                    	}
                    }
                
                }
                
                catch ( Exception ex )
                {
                    // An exception anywhere in the proxy handling is logged and shown in an error
                    // dialog; bProxySettingResult stays true, so no second dialog follows.
                    Debug.log.out( "WpiCore.restoreSavedBrowserSettings() - unable to set system HTTP Proxy", ex );
                    ErrorDialog.openError( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, null,
                        new Status( IStatus.ERROR, "com.dalvinia.wpicore", 0,
                            TextFactory.getText( "WpiCore.set_http_proxy_error_message" ), ex ) );
                }
                
                if (!bProxySettingResult)
                {
					Debug.log.out( "WpiCore.restoreSavedBrowserSettings() - unable to set system HTTP Proxy");
					Exception ex = new Exception("Unable to set the system proxy on OSX.");
					ErrorDialog.openError( PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, null,
						new Status( IStatus.ERROR, "com.dalvinia.wpicore", 0,
							TextFactory.getText( "WpiCore.set_http_proxy_error_message" ), ex ) );
                	
                }
                
            }
        } );
    }
    
    
    private IConfigurationElement[] getSortedExtensions()
    {
        String PL_SYSTEM_SUMMARY_SECTIONS = "systemSummarySections"; //$NON-NLS-1$

        // Reads every contribution to the systemSummarySections extension point of org.eclipse.ui.
        IConfigurationElement[] configElements = Platform.getExtensionRegistry()
                .getConfigurationElementsFor("org.eclipse.ui", PL_SYSTEM_SUMMARY_SECTIONS); //$NON-NLS-1$

        Arrays.sort(configElements, new Comparator()
                {
                    // The collator uses the default locale, so ordering follows that locale's
                    // rules rather than raw character codes.
                    Collator collator = Collator.getInstance(Locale.getDefault());

                    public int compare(Object a, Object b) {
                        IConfigurationElement element1 = (IConfigurationElement) a;
                        IConfigurationElement element2 = (IConfigurationElement) b;

                        // Sort by plug-in ID first, title second
                        String id1 = element1.getAttribute("id"); //$NON-NLS-1$
                        String id2 = element2.getAttribute("id"); //$NON-NLS-1$
                        // Different ids compare by id; equal ids, or a missing id on either side,
                        // fall through to the section titles, with a missing title treated as
                        // empty, e.g. ids "a.x" and "a.y" sort by id, two "a.x" entries by title.
                        if ( id1 != null && id2 != null && !id1.equals( id2 ) )
                            return collator.compare( id1, id2 );

                        String title1 = element1.getAttribute("sectionTitle"); //$NON-NLS-1$
                        String title2 = element2.getAttribute("sectionTitle"); //$NON-NLS-1$
                        if (title1 == null)
                            title1 = ""; //$NON-NLS-1$
                        if (title2 == null)
                            title2 = ""; //$NON-NLS-1$
                        return collator.compare( title1, title2 );
                    }
                });
        return configElements;
    }
    
    public static String getHelpHref( String filename )
    	{
    	// "index.htm" gives "/com.dalvinia.analyzer.help/Content/index.htm".
    	return new StringBuilder().append( '/' ).append( WPI_HELP_PLUGIN_ID ).append( "/Content/" ).append(
    		filename ).toString();
    	}
    
    //End of System Summary
    
    
    
    
    public IDialogSettings getSettings(String section_name)
    {
        // Returns the named section of the plugin's dialog settings, creating and attaching an
        // empty one on first use, so callers never get null.
        IDialogSettings settings = getDialogSettings();

        IDialogSettings section_settings = settings.getSection(section_name);

        if (section_settings == null)
        {
            section_settings = new DialogSettings(section_name);
            settings.addSection(section_settings);
        }

        return section_settings;
    }
}
