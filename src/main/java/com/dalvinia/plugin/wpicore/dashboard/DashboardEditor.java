package com.dalvinia.plugin.wpicore.dashboard;

import com.webperfcenter.util.Debug;
import com.peltanor.wptwebservice.DashboardHandler;
import com.peltanor.wptwebservice.EmbeddedMetricsHandler;
import com.peltanor.wptwebservice.WebServiceHub;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.portal.EntitlementGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGate;
import com.dalvinia.plugin.wpicore.portal.FeatureGateDialog;
import com.dalvinia.privilege.AccountTierService;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Eclipse editor that displays the Load Tester dashboard in an embedded SWT Browser.
 *
 * <p>Configuration is passed to the JavaScript dashboard via the {@code window.loadTesterConfig}
 * pattern.
 *
 * <p>Architecture:
 * <ul>
 *   <li>{@link DashboardHandler} serves static HTML/JS/CSS files (resources-based)</li>
 *   <li>{@link EmbeddedMetricsHandler} serves session metrics API</li>
 *   <li>BrowserFunctions expose Java capabilities to JavaScript</li>
 * </ul>
 */
public class DashboardEditor extends EditorPart
{
	/** The editor ID used for registration */
	public static final String ID = "com.dalvinia.plugin.wpicore.dashboard.DashboardEditor";

	/** Stores the most recently activated editor instance */
	private static DashboardEditor _activeInstance;

	private Composite _body;
	private Browser _browser;
	private Label _errorLabel;
	private boolean _configInjected = false;
	private int _completedCount = 0;
	private IPartListener2 _partListener;

	// --- Chart capture infrastructure (used by AI report generation) ---
	private final Map<String, byte[]> _capturedCharts = Collections.synchronizedMap(new LinkedHashMap<>());
	private volatile CountDownLatch _chartsReadyLatch;
	private volatile Consumer<String> _reportGenerationCallback;
	private volatile Runnable _exportDocxCallback;

	/** Maximum raw PNG size accepted by the captureChartImage callback. */
	private static final int MAX_CHART_PNG_BYTES = 10 * 1024 * 1024; // 10 MB

	/**
	 * Returns the active DashboardEditor instance.
	 *
	 * @return the most recently activated DashboardEditor, or null if none is open
	 */
	public static DashboardEditor getActiveInstance()
	{
		return _activeInstance;
	}

	/**
	 * Returns the current hash route from the embedded browser, e.g. "executive-summary" or "summary".
	 *
	 * @return hash route without the leading "#/" prefix, or null if browser is not available
	 */
	public String getCurrentPage()
	{
		if (_browser == null || _browser.isDisposed())
		{
			return null;
		}

		// Ensure we have access to the SWT display thread
		final String[] result = new String[1];
		// Browser.evaluate may only run on the display thread. On that thread it is called
		// directly. From any other thread, syncExec blocks the caller until the script has run,
		// and the one-slot array carries the result out of the lambda.
		if (org.eclipse.swt.widgets.Display.getCurrent() != null)
		{
			result[0] = getCurrentPageInternal();
		}
		else
		{
			_browser.getDisplay().syncExec(() -> result[0] = getCurrentPageInternal());
		}
		return result[0];
	}

	/**
	 * Internal method to extract page info from browser (must be called on display thread).
	 */
	private String getCurrentPageInternal()
	{
		if (_browser == null || _browser.isDisposed())
		{
			return null;
		}

		try
		{
			Object hashObj = _browser.evaluate("return window.location.hash;");
			if (!(hashObj instanceof String)) return null;

			String hash = (String) hashObj;
			// Strip leading "#/" or "#"
			if (hash.startsWith("#/"))
				hash = hash.substring(2);
			else if (hash.startsWith("#"))
				hash = hash.substring(1);
			// Strip any query params (e.g. "server-performance?serverId=x" -> "server-performance")
			int queryIndex = hash.indexOf('?');
			// Only a '?' that follows at least one character counts as the start of a query. For
			// example, "#/server-performance?serverId=x" becomes "server-performance", while
			// "#/?x=1" is returned as "?x=1".
			if (queryIndex > 0)
				hash = hash.substring(0, queryIndex);
			// An absent hash, "#" and "#/" all end up empty. They are reported as null, the same
			// as an unavailable browser.
			return hash.isEmpty() ? null : hash;
		}
		catch (Exception e)
		{
			Debug.log.out("DashboardEditor: Error getting current page: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns a user-friendly description of the current dashboard page.
	 *
	 * @return friendly page name, or a generic description if unknown
	 */
	public String getCurrentPageDescription()
	{
		String page = getCurrentPage();
		if (page == null)
		{
			return "Metrics Dashboard (unknown page)";
		}

		switch (page)
		{
			case "executive-summary":
				return "Executive Summary - key metrics and charts overview";
			case "slowest-pages":
				return "Slowest Pages - page load time analysis";
			case "health-matrix":
				return "Health Matrix - overall test health indicators";
			case "estimated-capacity":
				return "Estimated Capacity - capacity analysis and projections";
			case "error-overview":
				return "Error Overview - error analysis and breakdown";
			case "summary":
				return "Test Summary - detailed test information";
			case "servers/individual":
				return "Individual Servers - per-server breakdown";
			case "server-performance":
				return "Server Performance - server-side metrics";
			default:
				// Unknown routes echo the raw route, e.g. "report" gives "Metrics Dashboard -
				// report". Only a leading "#/" is stripped, so nested routes keep their inner
				// slash, as in "servers/individual".
				return "Metrics Dashboard - " + page;
		}
	}

	@Override
	public void createPartControl(Composite parent)
	{
		System.out.println("[DashboardEditor] createPartControl() called");
		parent.setLayout(new FillLayout());

		_body = new Composite(parent, SWT.NONE);
		_body.setLayout(new FillLayout());
		System.out.println("[DashboardEditor] Body composite created");

		// The handlers must be running before the browser exists, because the URL it loads comes
		// from DashboardHandler.
		if (!initializeDashboardHandler())
		{
			showError("Failed to initialize dashboard. Check the error log for details.");
			return;
		}

		try
		{
			_browser = new Browser(_body, SWT.NONE);
		}
		catch (SWTError e)
		{
			Debug.log.out("DashboardEditor: Failed to create browser widget", e);
			showError("Failed to create browser. This platform may not support embedded browsers.");
			return;
		}

		// Register part listener to ensure browser gets focus when tab is clicked
		_partListener = new IPartListener2()
		{
			@Override
			public void partActivated(IWorkbenchPartReference partRef)
			{
				// The page reports events for every part, so only events for this editor are acted
				// on. Activation and bring-to-top both set the active instance. Deactivation
				// leaves it unchanged, so it stays on the last activated dashboard until that one
				// is disposed.
				if (partRef.getPart(false) == DashboardEditor.this && _browser != null && !_browser.isDisposed())
				{
					System.out.println("[DashboardEditor] Part activated - setting browser focus");
					_browser.setFocus();
					_activeInstance = DashboardEditor.this;
					promoteThisTabAsDefault();
				}
			}

			@Override
			public void partBroughtToTop(IWorkbenchPartReference partRef)
			{
				if (partRef.getPart(false) == DashboardEditor.this && _browser != null && !_browser.isDisposed())
				{
					System.out.println("[DashboardEditor] Part brought to top - setting browser focus");
					_browser.setFocus();
					_activeInstance = DashboardEditor.this;
					promoteThisTabAsDefault();
				}
			}

			@Override public void partClosed(IWorkbenchPartReference partRef) {}
			@Override public void partDeactivated(IWorkbenchPartReference partRef) {}
			@Override public void partOpened(IWorkbenchPartReference partRef) {}
			@Override public void partHidden(IWorkbenchPartReference partRef) {}
			@Override public void partVisible(IWorkbenchPartReference partRef) {}
			@Override public void partInputChanged(IWorkbenchPartReference partRef) {}
		};
		getSite().getPage().addPartListener(_partListener);

		// Global display filter: intercept mouse clicks BEFORE macOS routes them.
		// When the Browser doesn't have focus and the user clicks on it:
		// 1. Let the click proceed (to give focus)
		// 2. Afterwards, replay the click directly via JavaScript
		final org.eclipse.swt.widgets.Listener clickFilter = new org.eclipse.swt.widgets.Listener()
		{
			@Override
			public void handleEvent(final org.eclipse.swt.widgets.Event e)
			{
				if (_browser == null || _browser.isDisposed())
				{
					return;
				}

				// A display filter sees MouseDown for every widget in the application. Only a
				// click on the browser itself is handled; a click in any other widget or window
				// is ignored. The event's x/y are relative to the browser and are converted into
				// display coordinates.
				if (e.widget != _browser)
				{
					return;
				}
				Point displayPt = _browser.toDisplay(e.x, e.y);

				boolean hasFocus = _browser.isFocusControl();
				System.out.println("[DashboardEditor] FILTER mouseDown at display(" +
					displayPt.x + "," + displayPt.y + ") hasFocus=" + hasFocus);

				// A click on a browser that already has focus is never replayed. Only the
				// focus-giving click is handled here.
				if (hasFocus)
				{
					// Browser already focused, let normal click handling proceed
					System.out.println("[DashboardEditor] Browser has focus, letting normal handling proceed");
					return;
				}

				// Browser doesn't have focus.
				// Give SWT a chance to handle the focus-giving click, then
				// attempt to replay the click directly via JavaScript.
				final int displayX = displayPt.x;
				final int displayY = displayPt.y;

				System.out.println("[DashboardEditor] Browser unfocused - will attempt direct navigation");

				// The replay is deferred with asyncExec so SWT finishes delivering the
				// focus-giving mousedown before it runs. The editor can close in between, hence
				// the second disposal check.
				_browser.getDisplay().asyncExec(() ->
				{
					if (_browser == null || _browser.isDisposed())
					{
						System.out.println("[DashboardEditor] Browser disposed, aborting");
						return;
					}

					// The point is converted back to browser-relative form because
					// elementFromPoint works in page coordinates.
					Point ctrlPt = _browser.toControl(displayX, displayY);
					System.out.println("[DashboardEditor] asyncExec: display(" + displayX + "," + displayY +
						") -> browser(" + ctrlPt.x + "," + ctrlPt.y + ")");

					// Find the clickable element and trigger click or navigation
					String script = "(function() {" +
						"  var el = document.elementFromPoint(" + ctrlPt.x + "," + ctrlPt.y + ");" +
						"  console.log('[DashboardEditor] elementFromPoint returned:', el ? el.tagName + '.' + el.className : 'null');" +
						"  if (!el) return 'no-element';" +
						"  function findClickable(element) {" +
						"    var current = element;" +
						"    while (current && current !== document.body) {" +
						"      var tag = current.tagName;" +
						"      if (tag === 'BUTTON' || tag === 'A' || tag === 'INPUT' || tag === 'SELECT' || " +
						"          tag === 'TEXTAREA' || current.hasAttribute('onclick') || " +
						"          current.hasAttribute('data-path') || current.getAttribute('role') === 'button') {" +
						"        return current;" +
						"      }" +
						"      current = current.parentElement;" +
						"    }" +
						"    return null;" +
						"  }" +
						"  var clickable = findClickable(el);" +
						"  if (!clickable) {" +
						"    console.log('[DashboardEditor] No clickable element found');" +
						"    return 'no-clickable';" +
						"  }" +
						"  console.log('[DashboardEditor] Found clickable:', clickable.tagName, clickable.className);" +
						// Try direct navigation for data-path elements
						"  if (clickable.hasAttribute('data-path')) {" +
						"    var path = clickable.getAttribute('data-path');" +
						"    console.log('[DashboardEditor] Direct nav to:', path);" +
						"    window.location.hash = '#' + path;" +
						"    return 'nav:' + path;" +
						"  }" +
						// For other clickable elements, trigger click
						"  console.log('[DashboardEditor] Triggering click on:', clickable.tagName);" +
						"  clickable.click();" +
						"  return 'clicked:' + clickable.tagName;" +
						"})();";

					System.out.println("[DashboardEditor] Executing click replay script...");
					try
					{
						// The script returns a short status: "no-element", "no-clickable", "nav:"
						// plus the path, or "clicked:" plus the tag. The status is only logged. An
						// element with data-path is navigated by setting the hash instead of being
						// clicked. This clickable test accepts an onclick attribute but not a
						// pointer cursor, which is the reverse of the injected click helper. Its
						// search stops below document.body.
						Object result = _browser.evaluate(script);
						System.out.println("[DashboardEditor] Click replay result: " + result);
					}
					catch (Exception ex)
					{
						System.out.println("[DashboardEditor] Script error: " + ex.getMessage());
						ex.printStackTrace();
					}
				});
			}
		};

		// Only installed on macOS, where the focus-giving click is not delivered to the page.
		if ("cocoa".equals(SWT.getPlatform()))
		{
			_browser.getDisplay().addFilter(SWT.MouseDown, clickFilter);
		}

		// Remove the filter when the browser is disposed
		_browser.addDisposeListener(e -> _browser.getDisplay().removeFilter(SWT.MouseDown, clickFilter));

		registerBrowserFunctions();

		// Monitor for page load completion to inject configuration
		_browser.addProgressListener(new ProgressAdapter()
		{
			@Override
			public void completed(ProgressEvent event)
			{
				// This fires for every completed load, not only the first. The count is used only
				// for logging.
				_completedCount++;
				Debug.log.out("DashboardEditor: page-load completed (count=" + _completedCount + ")");
				// Only inject once per Browser lifetime
				if (!_configInjected)
				{
					// A later full reload clears window.loadTesterConfig and the injected
					// handlers, and they are not injected again. After such a reload the page
					// still has the cfg query parameter and the getLoadTesterConfig function.
					injectConfiguration();
					// The flag is set only after injection returns. If injectConfiguration throws,
					// the flag stays false and the next completed load tries again.
					_configInjected = true;

					// Give focus to the browser so it can receive clicks immediately
					_browser.setFocus();
					System.out.println("[DashboardEditor] Page loaded - browser focused");
				}
				logDocumentDiagnostics("completed");
			}
		});

		String url = DashboardHandler.getDashboardUrl();

		// Append the runtime config blob BEFORE setUrl so it's available at
		// document-parse time, not only after load.
		if (url != null)
		{
			// The URL-safe alphabet without padding uses only letters, digits, '-' and '_', so the
			// value needs no percent-encoding in a query string. For example, a 100-byte config
			// becomes ceil(100 * 4 / 3) = 134 characters.
			String cfg = java.util.Base64.getUrlEncoder().withoutPadding()
				.encodeToString(buildConfigJson().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			// The value is joined with '&' when the dashboard URL already has a query; otherwise a
			// query is started with '?'.
			url = url + (url.contains("?") ? "&" : "?") + "cfg=" + cfg;
		}

		Debug.log.out("DashboardEditor: Navigating to " + url);
		_browser.setUrl(url);
	}

	/**
	 * Logs document and config state from the embedded browser for diagnostics.
	 */
	private void logDocumentDiagnostics(String when)
	{
		if (_browser == null || _browser.isDisposed())
		{
			return;
		}
		try
		{
			// Read every value in a single JSON.stringify call
			Object r = _browser.evaluate(
				"try {" +
				" return JSON.stringify({" +
				" readyState: document.readyState," +
				" hasConfig: (typeof window.loadTesterConfig !== 'undefined')," +
				" configEmbedded: (window.loadTesterConfig ? window.loadTesterConfig.embedded : null)," +
				" configResultId: (window.loadTesterConfig ? window.loadTesterConfig.resultId : null)," +
				" eclipseLogType: (typeof window.eclipseLog)," +
				" isEmbeddedType: (typeof window.isEmbedded)," +
				" getConfigType: (typeof window.getLoadTesterConfig)," +
				" rootChildren: (document.getElementById('root') ? document.getElementById('root').childElementCount : -1)," +
				" href: window.location.href" +
				" });" +
				" } catch (e) { return 'evalError: ' + e; }"
			);
			Debug.log.out("DashboardEditor[diag " + when + "]: " + r);
		}
		catch (Exception e)
		{
			Debug.log.out("DashboardEditor[diag " + when + "]: evaluate threw " + e.getMessage());
		}
	}

	/**
	 * Initializes the DashboardHandler with resources from the bundle.
	 *
	 * @return true if initialization succeeded, false otherwise
	 */
	private boolean initializeDashboardHandler()
	{
		System.out.println("[DashboardEditor] initializeDashboardHandler() called");
		// Both handlers are process-wide singletons. The first editor to initialize them fixes the
		// resource directory, and later editors reuse it. Any exception here makes the editor show
		// the error label instead of a browser.
		try
		{
			// Initialize dashboard resources if not already done
			if (DashboardHandler.getInstance() == null)
			{
				System.out.println("[DashboardEditor] Finding dashboard resources...");
				// Find the resources directory
				File resourceDir = findDashboardResources();
				if (resourceDir == null)
				{
					System.out.println("[DashboardEditor] ERROR: Dashboard resources not found");
					Debug.log.out("DashboardEditor: Dashboard resources not found");
					return false;
				}
				System.out.println("[DashboardEditor] Found resources at: " + resourceDir.getAbsolutePath());

				System.out.println("[DashboardEditor] Initializing DashboardHandler...");
				DashboardHandler.initialize(resourceDir);
				System.out.println("[DashboardEditor] Registering DashboardHandler...");
				DashboardHandler.register();
				System.out.println("[DashboardEditor] DashboardHandler initialized successfully");
			}
			else
			{
				System.out.println("[DashboardEditor] DashboardHandler already initialized");
			}

			// Initialize metrics handler if not already done
			if (EmbeddedMetricsHandler.getInstance() == null)
			{
				System.out.println("[DashboardEditor] Initializing EmbeddedMetricsHandler...");
				EmbeddedMetricsHandler.initialize();
				EmbeddedMetricsHandler.register();
				System.out.println("[DashboardEditor] EmbeddedMetricsHandler initialized successfully");
			}
			else
			{
				System.out.println("[DashboardEditor] EmbeddedMetricsHandler already initialized");
			}

			return true;
		}
		catch (Exception e)
		{
			System.out.println("[DashboardEditor] ERROR: Exception in initializeDashboardHandler: " + e.getMessage());
			e.printStackTrace();
			Debug.log.out("DashboardEditor: Failed to initialize dashboard handler", e);
			return false;
		}
	}

	/**
	 * Finds the dashboard resources directory.
	 *
	 * <p>Search order:
	 * <ol>
	 *   <li>{@code wpi.dev.root} system property (or the {@code WPI_DEV_ROOT} environment variable):
	 *       first {@code Development/plugins/WpiCore/resources/dashboard}, then
	 *       {@code loadtest-dashboard/dist} below that root.</li>
	 *   <li>Extract from the plugin bundle's embedded {@code resources/dashboard/}.</li>
	 * </ol>
	 *
	 * @return The directory containing dashboard resources, or null if not found
	 */
	private File findDashboardResources()
	{
		// First check wpi.dev.root (read-only, never written to)
		String devRoot = System.getProperty("wpi.dev.root");
		// An empty wpi.dev.root property counts as unset, so WPI_DEV_ROOT is used instead.
		if (devRoot == null || devRoot.isEmpty())
		{
			devRoot = System.getenv("WPI_DEV_ROOT");
		}
		if (devRoot != null && !devRoot.isEmpty())
		{
			// First: check WpiCore plugin's own resources/dashboard/ directory
			File pluginResources = new File(devRoot, "Development/plugins/WpiCore/resources/dashboard");
			// A candidate directory counts only when index.html is a regular file inside it.
			if (new File(pluginResources, "index.html").isFile())
			{
				Debug.log.out("DashboardEditor: Using developer override at " + pluginResources.getAbsolutePath());
				return pluginResources;
			}

			// Second: check the dashboard app's dist/ directory
			File devDir = new File(devRoot, "loadtest-dashboard/dist");
			if (new File(devDir, "index.html").isFile())
			{
				Debug.log.out("DashboardEditor: Using developer override at " + devDir.getAbsolutePath());
				return devDir;
			}
			Debug.log.out("DashboardEditor: wpi.dev.root/WPI_DEV_ROOT set to " + devRoot
				+ " but no dashboard resources found there; falling through to bundle.");
		}

		// Try extracting from the bundle
		Bundle bundle = Platform.getBundle("com.dalvinia.wpicore");
		if (bundle != null)
		{
			// Extraction is attempted only when the bundle actually holds index.html.
			URL resourceUrl = bundle.getEntry("resources/dashboard/index.html");
			if (resourceUrl != null)
			{
				try
				{
					File tempDir = extractDashboardResources(bundle);
					if (tempDir != null && tempDir.exists())
					{
						Debug.log.out("DashboardEditor: Using extracted resources at " + tempDir.getAbsolutePath());
						return tempDir;
					}
				}
				catch (Exception e)
				{
					Debug.log.out("DashboardEditor: Failed to extract bundle resources", e);
				}
			}
		}

		Debug.log.out("DashboardEditor: No dashboard resources found");
		return null;
	}

	/**
	 * Extracts dashboard resources from the bundle to a directory in the bundle's data area.
	 *
	 * @param bundle The bundle containing the resources
	 * @return The directory containing extracted resources
	 */
	private File extractDashboardResources(Bundle bundle) throws IOException
	{
		// Use a per-version directory in the bundle's data area that persists across page navigations
		File tempDir = bundle.getDataFile("wpi-dashboard-" + bundle.getVersion());
		// An existing directory that holds index.html is reused as it is. No other file is
		// compared with the bundle, so files from an earlier extraction stay until index.html is
		// removed. The name includes the bundle version, so a new version extracts afresh, and
		// every editor using this bundle's data area shares it.
		File indexFile = new File(tempDir, "index.html");

		// If directory exists and index.html is present, reuse it (don't clear)
		if (tempDir.exists() && indexFile.exists())
		{
			Debug.log.out("DashboardEditor: Reusing existing extracted resources at " + tempDir.getAbsolutePath());
			return tempDir;
		}

		// Create directory if needed
		tempDir.mkdirs();

		// Find all files in the resources/dashboard directory
		Enumeration<URL> entries = bundle.findEntries("resources/dashboard", "*", true);
		// When findEntries finds nothing, null is returned after the directory has already been
		// created. The caller then falls through to "not found".
		if (entries == null)
		{
			return null;
		}

		while (entries.hasMoreElements())
		{
			URL entryUrl = entries.nextElement();
			String path = entryUrl.getPath();

			// Extract relative path from resources/dashboard
			int dashboardIndex = path.indexOf("resources/dashboard/");
			if (dashboardIndex < 0)
			{
				continue;
			}

			// The path is cut after the first "resources/dashboard/". For example,
			// "/resources/dashboard/assets/app.js" becomes "assets/app.js". An empty remainder or
			// a path ending in '/' is a directory entry and is skipped.
			String relativePath = path.substring(dashboardIndex + "resources/dashboard/".length());
			if (relativePath.isEmpty() || relativePath.endsWith("/"))
			{
				continue;
			}

			// Files already present at the target are overwritten.
			File targetFile = new File(tempDir, relativePath);
			targetFile.getParentFile().mkdirs();

			try (InputStream is = entryUrl.openStream();
				 FileOutputStream fos = new FileOutputStream(targetFile))
			{
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = is.read(buffer)) != -1)
				{
					fos.write(buffer, 0, bytesRead);
				}
			}
		}

		return tempDir;
	}

	/**
	 * Registers BrowserFunctions that JavaScript can call.
	 */
	private void registerBrowserFunctions()
	{
		new BrowserFunction(_browser, "isEmbedded")
		{
			@Override
			public Object function(Object[] arguments)
			{
				return true;
			}
		};

		new BrowserFunction(_browser, "getLoadTesterConfig")
		{
			@Override
			public Object function(Object[] arguments)
			{
				return buildConfigJson();
			}
		};

		new BrowserFunction(_browser, "eclipseLog")
		{
			@Override
			public Object function(Object[] arguments)
			{
				// Only the first argument is logged.
				if (arguments.length > 0)
				{
					Debug.log.out("DashboardEditor [JS]: " + arguments[0].toString());
				}
				return null;
			}
		};

		new BrowserFunction(_browser, "reportJsError")
		{
			@Override
			public Object function(Object[] arguments)
			{
				// Called from JavaScript to report errors to console
				// Arguments: message, source, lineno, stack
				if (arguments.length >= 1)
				{
					String message = String.valueOf(arguments[0]);
					String source = arguments.length >= 2 ? String.valueOf(arguments[1]) : "";
					String lineno = arguments.length >= 3 ? String.valueOf(arguments[2]) : "";
					String stack = arguments.length >= 4 ? String.valueOf(arguments[3]) : "";

					StringBuilder sb = new StringBuilder();
					sb.append("[JS ERROR] ").append(message);
					if (!source.isEmpty())
					{
						sb.append("\n  at ").append(source);
					}
					if (!lineno.isEmpty())
					{
						sb.append(":").append(lineno);
					}
					if (!stack.isEmpty() && !stack.equals("undefined") && !stack.equals("null"))
					{
						sb.append("\n  Stack: ").append(stack);
					}

					// Print to both stdout and log file
					System.out.println(sb.toString());
					Debug.log.out(sb.toString());
				}
				return null;
			}
		};

		// Called by JavaScript when all charts have finished rendering
		new BrowserFunction(_browser, "reportChartsReady")
		{
			@Override
			public Object function(Object[] arguments)
			{
				Debug.log.out("DashboardEditor: reportChartsReady() called from JS");
				// The latch is read once into a local because prepareForChartCapture can swap in a
				// new one at any time. A null latch means no capture is in progress, and the call
				// is ignored. The latch starts at 1, so only the first call after preparation has
				// any effect.
				CountDownLatch latch = _chartsReadyLatch;
				if (latch != null)
				{
					latch.countDown();
				}
				return null;
			}
		};

		// Called by JavaScript for each chart PNG captured
		// Arguments: chartId (String), base64Png (with or without data: prefix)
		new BrowserFunction(_browser, "captureChartImage")
		{
			@Override
			public Object function(Object[] arguments)
			{
				if (arguments.length < 2)
				{
					Debug.log.out("DashboardEditor: captureChartImage() called with insufficient arguments");
					return null;
				}

				String chartId = String.valueOf(arguments[0]);
				// This guard runs on the encoded text, before any decoding, so an oversized string
				// is never turned into a byte array. Base64 carries 3 bytes in 4 characters, so
				// the 10,485,760-byte cap becomes 10,485,760 * 4 / 3 = 13,981,013 characters. The
				// intermediate product, 41,943,040, still fits in an int. The length includes any
				// data: prefix, so a prefixed image just under the byte cap can still be rejected.
				String base64Png = String.valueOf(arguments[1]);

				// Size guard: reject anything over the PNG cap BEFORE decoding
				if (base64Png.length() > (MAX_CHART_PNG_BYTES * 4) / 3)
				{
					Debug.log.out("DashboardEditor: captureChartImage() rejected oversized image for chartId="
						+ chartId + " (base64 length=" + base64Png.length() + ")");
					return null;
				}

				// Strip data:image/png;base64, prefix if present
				String base64Data = base64Png;
				// Everything up to the first comma is dropped. The Base64 alphabet has no comma,
				// so a string without a data: prefix passes through whole. The basic decoder
				// rejects whitespace and line breaks with IllegalArgumentException. That exception
				// lands in the catch below, and nothing is stored.
				int commaIdx = base64Png.indexOf(',');
				if (commaIdx >= 0)
				{
					base64Data = base64Png.substring(commaIdx + 1);
				}

				try
				{
					byte[] pngBytes = java.util.Base64.getDecoder().decode(base64Data);
					// A repeated chartId replaces the earlier image but keeps its first position,
					// because LinkedHashMap insertion order does not change when an existing key
					// is re-inserted.
					_capturedCharts.put(chartId, pngBytes);
					Debug.log.out("DashboardEditor: captureChartImage() stored " + pngBytes.length + " bytes for chartId=" + chartId);
				}
				catch (Exception e)
				{
					Debug.log.out("DashboardEditor: captureChartImage() failed to decode PNG for chartId=" + chartId + ": " + e.getMessage());
				}

				return null;
			}
		};

		// Called when user clicks a report section action button
		// Arguments: sectionId, blockId, action
		new BrowserFunction(_browser, "reportSectionAction")
		{
			@Override
			public Object function(Object[] arguments)
			{
				if (arguments.length < 3)
				{
					Debug.log.out("DashboardEditor: reportSectionAction() called with insufficient arguments");
					return null;
				}

				String sectionId = String.valueOf(arguments[0]);
				String blockId = String.valueOf(arguments[1]);
				String action = String.valueOf(arguments[2]);

				Debug.log.out("DashboardEditor: reportSectionAction sectionId=" + sectionId +
					" blockId=" + blockId + " action=" + action);

				onReportSectionAction(sectionId, blockId, action);
				return null;
			}
		};

		// Called when user clicks "Generate Report" in the dashboard
		// Arguments: configJson (String)
		new BrowserFunction(_browser, "generateReport")
		{
			@Override
			public Object function(Object[] arguments)
			{
				// With no argument, the config is "{}".
				String configJson = arguments.length > 0 ? String.valueOf(arguments[0]) : "{}";
				Debug.log.out("DashboardEditor: generateReport() called with config: " + configJson);

				// Ensure entitlement data is loaded before checking tier
				EntitlementGate.ensureEntitlementConfirmed(_browser.getShell());

				if (!isProLicensed())
				{
					FeatureGateDialog.open(_browser.getShell(), FeatureGate.AI_PERFORMANCE_REPORT);
					// Re-check after dialog — tier may have changed if user activated a license
					if (!isProLicensed())
					{
						return null;
					}
				}

				// The field is read once into a local because it is volatile and may be replaced
				// at any time. Once the reflection path runs, it installs a callback that calls
				// back into itself. Each later request therefore builds a new ReportGenerator and
				// rebinds DOCX export to it.
				Consumer<String> callback = _reportGenerationCallback;
				if (callback != null)
				{
					callback.accept(configJson);
				}
				else
				{
					// Lazy-load fallback: try to invoke ReportGenerator via reflection
					invokeReportGenerationViaReflection(configJson);
				}
				return null;
			}
		};

		// Called when user clicks "Export DOCX" in the report view
		new BrowserFunction(_browser, "exportReportDocx")
		{
			@Override
			public Object function(Object[] arguments)
			{
				Debug.log.out("DashboardEditor: exportReportDocx() called from JS");
				Runnable callback = _exportDocxCallback;
				if (callback != null)
				{
					callback.run();
				}
				else
				{
					Debug.log.out("DashboardEditor: exportReportDocx() — no callback registered");
				}
				return null;
			}
		};

		// Called by the dashboard to fetch a saved AI report from the current
		// LoadtestResult's aiReportBytes blob.
		new BrowserFunction(_browser, "requestSavedAiReport")
		{
			@Override
			public Object function(Object[] arguments)
			{
				pushSavedAiReportToBrowser();
				return null;
			}
		};
	}

	/**
	 * Takes the current LoadtestResult from the shared {@link EmbeddedDashboardContext},
	 * decodes its aiReportBytes blob, renders it to HTML, and pushes it into the
	 * dashboard's report view. Also installs an exportReportDocx callback the
	 * user can trigger with the Export DOCX button.
	 */
	private void pushSavedAiReportToBrowser() {
		try {
			if (_browser == null || _browser.isDisposed()) return;

			LoadtestResult result = EmbeddedDashboardContext.getInstance().getLoadtestResult();
			// Nothing is pushed when no result is registered or the result has no saved report. In
			// that case the page gets no reply at all.
			if (result == null) return;

			byte[] bytes = result.getAiReportBytes();
			if (bytes == null || bytes.length == 0) return;

			// Reflective access so we don't impose a hard dep from the plugin on the
			// assistant bundle when it's absent at runtime.
			Bundle asmBundle = findAsmBundle();
			if (asmBundle == null) {
				Debug.log.out("DashboardEditor: requestSavedAiReport — assistant bundle not found");
				return;
			}
			Class<?> envClass = asmBundle.loadClass(
					"com.dalvinia.trainer.asm.assistant.report.AiReportEnvelope");
			Method decode = envClass.getMethod("decode", byte[].class);
			Object envelope = decode.invoke(null, (Object) bytes);
			if (envelope == null) return;

			// Render to HTML and push into the browser.
			java.lang.reflect.Method renderToHtml = envClass.getMethod("renderToHtml");
			Object htmlObj = renderToHtml.invoke(envelope);
			if (!(htmlObj instanceof String)) return;
			String html = (String) htmlObj;
			if (html.isEmpty()) return;

			// Base64-encode for transport through the string argument. Browser.execute
			// accepts a raw script string, so HTML containing quotes / newlines /
			// backslashes would break the literal. Base64 sidesteps all of that.
			String encoded = java.util.Base64.getEncoder()
					.encodeToString(html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			// Standard Base64 uses only letters, digits, '+', '/' and '=', none of which ends a
			// single-quoted JavaScript string. Every 3 bytes of UTF-8 become 4 characters, so
			// 3,000 bytes travel as 4,000. The call does nothing unless the page has
			// window.report.showReport.
			String script = "if(window.report && window.report.showReport) { window.report.showReport('"
					+ encoded + "'); }";
			_browser.execute(script);
			Debug.log.out("DashboardEditor: pushed saved AI report ("
					+ html.length() + " HTML chars) for " + result.getName());

			// Install the export callback so the user can re-export the saved report to DOCX.
			Class<?> docxExporterClass = asmBundle.loadClass(
					"com.dalvinia.trainer.asm.assistant.report.ReportDocxExporter");
			java.lang.reflect.Method exportEnvelopeMethod = docxExporterClass.getMethod(
					"export", envClass, File.class);
			// This replaces any earlier export callback and keeps the decoded envelope reachable
			// for later exports.
			_exportDocxCallback = new Runnable() {
				@Override
				public void run() {
					try {
						org.eclipse.swt.widgets.FileDialog dialog = new org.eclipse.swt.widgets.FileDialog(
								_browser.getShell(), org.eclipse.swt.SWT.SAVE);
						dialog.setText("Export Report to DOCX");
						dialog.setFilterExtensions(new String[] { "*.docx" });
						dialog.setFilterNames(new String[] { "Word Document (*.docx)" });
						String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss")
								.format(new java.util.Date());
						dialog.setFileName("performance_report_" + timestamp + ".docx");

						String path = dialog.open();
						if (path != null) {
							exportEnvelopeMethod.invoke(null, envelope, new File(path));
							Debug.log.out("DashboardEditor: saved-report exported to " + path);
						}
					} catch (Exception e) {
						Debug.log.out("DashboardEditor: saved-report DOCX export failed: " + e.getMessage());
					}
				}
			};
		} catch (Exception e) {
			Debug.log.out("DashboardEditor: pushSavedAiReportToBrowser failed: " + e.getMessage());
		}
	}

	/**
	 * Injects the configuration object into the browser window.
	 *
	 * <p>This makes the config available as {@code window.loadTesterConfig}
	 * which the JavaScript dashboard checks on startup.
	 */
	private void injectConfiguration()
	{
		String configJson = buildConfigJson();
		// JSON is valid JavaScript expression syntax, so the config is assigned as an object
		// literal. The resultId inside it has already gone through jsonEscape. The event is
		// dispatched after the assignment, so loadTesterConfigReady listeners always find
		// window.loadTesterConfig set.
		String script = "window.loadTesterConfig = " + configJson + ";"
			+ "console.log('[DashboardEditor] Config injected:', window.loadTesterConfig);"
			+ "window.dispatchEvent(new CustomEvent('loadTesterConfigReady'));";

		// execute returns false when the script fails. The error handler and click helper are
		// injected either way.
		boolean success = _browser.execute(script);
		Debug.log.out("DashboardEditor: Config injection " + (success ? "successful" : "failed"));

		// Inject global error handler to capture JavaScript errors
		injectErrorHandler();

		// Inject click helper for macOS SWT Browser focus issue
		injectClickHelper();
	}

	/**
	 * Injects a global JavaScript error handler that captures all errors
	 * and sends them to Eclipse via the reportJsError BrowserFunction.
	 */
	private void injectErrorHandler()
	{
		// Both injected scripts set a window flag and return early if it is already present, so
		// running one twice on the same page installs nothing twice. Assigning window.onerror
		// replaces any handler the page set earlier.
		String errorHandlerScript =
			"(function() {" +
			"  if (window._swtErrorHandlerInstalled) return;" +
			"  window._swtErrorHandlerInstalled = true;" +
			"  console.log('[SWT ErrorHandler] Installing JavaScript error handler');" +
			// Global error handler
			"  window.onerror = function(message, source, lineno, colno, error) {" +
			"    if (typeof reportJsError === 'function') {" +
			"      var stack = error && error.stack ? error.stack : '';" +
			"      reportJsError(message, source, lineno, stack);" +
			"    }" +
			"    return false;" + // Don't prevent default handling
			"  };" +
			// Unhandled promise rejection handler
			"  window.addEventListener('unhandledrejection', function(event) {" +
			"    if (typeof reportJsError === 'function') {" +
			"      var message = 'Unhandled Promise rejection: ';" +
			"      if (event.reason instanceof Error) {" +
			"        message += event.reason.message;" +
			"        reportJsError(message, '', '', event.reason.stack || '');" +
			"      } else {" +
			"        message += String(event.reason);" +
			"        reportJsError(message, '', '', '');" +
			"      }" +
			"    }" +
			"  });" +
			"  console.log('[SWT ErrorHandler] Error handler installed successfully');" +
			"})();";

		boolean success = _browser.execute(errorHandlerScript);
		System.out.println("[DashboardEditor] Error handler injection " + (success ? "successful" : "failed"));
	}

	/**
	 * Injects a JavaScript click helper to work around the macOS SWT Browser focus issue.
	 *
	 * <p>On macOS with SWT Browser (WebKit), the first click on an unfocused Browser
	 * gives focus to the window but doesn't deliver the click to the JavaScript page.
	 * This helper works around the issue by:
	 * <ol>
	 *   <li>Listening for mousedown (immediate)</li>
	 *   <li>Scheduling a synthetic click after a small delay</li>
	 *   <li>If a real click event follows within the delay, cancelling the synthetic</li>
	 * </ol>
	 */
	private void injectClickHelper()
	{
		// Mousedown is caught in the capture phase and schedules a synthetic click 100 ms later.
		// Any click event in the document before then cancels it. A real click that arrives after
		// the 100 ms cancels nothing, so the element then gets both.
		String clickHelperScript =
			"(function() {" +
			"  if (window._swtClickHelperInstalled) return;" +
			"  window._swtClickHelperInstalled = true;" +
			"  console.log('[SWT ClickHelper] Installing click helper for macOS SWT Browser');" +
			"  var pendingClick = null;" +
			"  var clickTimeout = null;" +
			"  function findClickable(element) {" +
			"    var current = element;" +
			"    while (current && current !== document.body) {" +
			"      var tag = current.tagName;" +
			"      if (tag === 'BUTTON' || tag === 'A' || tag === 'INPUT' || tag === 'SELECT' || " +
			"          tag === 'TEXTAREA' || current.hasAttribute('data-path') || " +
			"          current.getAttribute('role') === 'button' || " +
			"          window.getComputedStyle(current).cursor === 'pointer') {" +
			"        return current;" +
			"      }" +
			"      current = current.parentElement;" +
			"    }" +
			"    return null;" +
			"  }" +
			// Capture mousedown - this always gets delivered even when unfocused
			"  document.addEventListener('mousedown', function(e) {" +
			"    var clickable = findClickable(e.target);" +
			"    if (!clickable) {" +
			"      console.log('[SWT ClickHelper] mousedown - no clickable found');" +
			"      return;" +
			"    }" +
			"    console.log('[SWT ClickHelper] mousedown on', clickable.tagName, clickable.className);" +
			"    pendingClick = { element: clickable, x: e.clientX, y: e.clientY, time: Date.now() };" +
			"    if (clickTimeout) clearTimeout(clickTimeout);" +
			// Schedule synthetic click after 100ms if no real click received
			"    clickTimeout = setTimeout(function() {" +
			"      if (pendingClick && pendingClick.element === clickable) {" +
			"        console.log('[SWT ClickHelper] No click received, triggering synthetic click on', clickable.tagName);" +
			"        clickable.click();" +
			"        pendingClick = null;" +
			"      }" +
			"    }, 100);" +
			"  }, true);" +
			// If real click arrives, clear pending
			"  document.addEventListener('click', function(e) {" +
			"    if (pendingClick) {" +
			"      console.log('[SWT ClickHelper] click event received, clearing pending');" +
			"      pendingClick = null;" +
			"      if (clickTimeout) {" +
			"        clearTimeout(clickTimeout);" +
			"        clickTimeout = null;" +
			"      }" +
			"    }" +
			"  }, true);" +
			"  console.log('[SWT ClickHelper] Click helper installed successfully');" +
			"})();";

		boolean success = _browser.execute(clickHelperScript);
		System.out.println("[DashboardEditor] Click helper injection " + (success ? "successful" : "failed"));
	}

	/**
	 * Builds the configuration JSON for the JavaScript dashboard.
	 *
	 * @return JSON string with configuration properties
	 */
	private String buildConfigJson()
	{
		WebServiceHub hub = WebServiceHub.getInstance();
		IEditorInput rawInput = getEditorInput();
		// resultId is the empty string for any input that is not a DashboardEditorInput.
		String resultId = rawInput instanceof DashboardEditorInput
			? ((DashboardEditorInput) rawInput).getTestId()
			: "";

		StringBuilder json = new StringBuilder();
		json.append("{");
		json.append("\"embedded\": true,");
		// serverPort is 0 when no WebServiceHub instance exists.
		json.append("\"serverPort\": ").append(hub != null ? hub.getPort() : 0).append(",");
		json.append("\"version\": \"").append(getVersion()).append("\",");
		json.append("\"resultId\": \"").append(jsonEscape(resultId)).append("\"");
		json.append("}");

		return json.toString();
	}

	/**
	 * Escapes a string for safe inclusion in a JSON string literal.
	 * Covers quotes, backslashes, and the control characters JSON requires escaping.
	 */
	private static String jsonEscape(String s)
	{
		// A null input gives an empty string, indistinguishable from an empty id.
		if (s == null)
		{
			return "";
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '"':  out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20)
					{
						// Any other character below 0x20 becomes a backslash-u escape with four
						// lowercase hex digits. For example, 0x1b is written as a backslash, 'u',
						// then "001b".
						out.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						out.append(c);
					}
			}
		}
		return out.toString();
	}

	/**
	 * Gets the plugin version from the bundle manifest.
	 *
	 * @return Version string, or "dev" if the bundle is unavailable
	 */
	private String getVersion()
	{
		try
		{
			Bundle bundle = Platform.getBundle("com.dalvinia.wpicore");
			if (bundle == null)
			{
				return "dev";
			}
			return bundle.getVersion().toString();
		}
		catch (Exception e)
		{
			return "dev";
		}
	}

	/**
	 * Returns the embedded Browser widget.
	 *
	 * @return The Browser widget, or null if not initialized
	 */
	public Browser getBrowser()
	{
		return _browser;
	}

	/**
	 * Executes JavaScript to navigate the embedded dashboard to the Report tab
	 * using hash-based routing. Prevents full page reloads.
	 * Safe to call multiple times — checks current hash before navigating.
	 */
	public void navigateToReportTab()
	{
		if (_browser == null || _browser.isDisposed()) return;

		// Check if already on the report page
		String currentHash = (String) _browser.evaluate("return window.location.hash;");
		// Any hash containing "/report" counts as already on the report page, including one
		// followed by a query.
		if (currentHash != null && currentHash.contains("/report")) return;

		// The current query string is carried into the hash. For example, search "?cfg=abc" gives
		// "#/report?cfg=abc", which getCurrentPage reports as "report". Only the hash changes, so
		// the page is not reloaded.
		_browser.execute(
			"(function() {" +
			"  var search = window.location.search || '';" +
			"  window.location.hash = '#/report' + search;" +
			"})();"
		);
		Debug.log.out("DashboardEditor: navigated to Report tab");
	}

	/**
	 * Checks if the user has a PRO license.
	 *
	 * @return true if the current account tier is PRO
	 */
	private static boolean isProLicensed()
	{
		// Only PRO passes; every other tier is treated as unlicensed.
		return AccountTierService.getCurrentTier() == AccountTierService.AccountTier.PRO;
	}

	/**
	 * Registers a callback that will be invoked when the user requests report generation.
	 * The callback receives a JSON config string from the dashboard.
	 *
	 * @param callback the callback to invoke, or null to clear
	 */
	public void setReportGenerationCallback(Consumer<String> callback)
	{
		_reportGenerationCallback = callback;
		Debug.log.out("DashboardEditor: reportGenerationCallback " + (callback != null ? "registered" : "cleared"));
	}

	/**
	 * Registers a callback that will be invoked when the user requests DOCX export.
	 *
	 * @param callback the callback to invoke, or null to clear
	 */
	public void setExportDocxCallback(Runnable callback)
	{
		_exportDocxCallback = callback;
	}

	/**
	 * Ensures a DashboardEditor is open for the given LoadtestResult. If an editor
	 * for the same input is already open, it is activated. Otherwise a new editor
	 * is opened. The result is registered with the shared {@link EmbeddedDashboardContext}
	 * so the embedded dashboard HTTP server can serve the result's data.
	 *
	 * <p>This method is safe to call from any thread; SWT work is bounced to the
	 * UI thread internally. Returns null if the result is null, the SWT display is
	 * unavailable, or the editor fails to open.
	 */
	public static DashboardEditor ensureOpenForResult(Repository repository, LoadtestResult result)
	{
		if (result == null) return null;

		final DashboardEditorInput input = new DashboardEditorInput(repository, result);

		Display display = Display.getDefault();
		if (display == null || display.isDisposed())
		{
			Debug.log.out("DashboardEditor.ensureOpenForResult: no Display available");
			return null;
		}

		final DashboardEditor[] opened = new DashboardEditor[1];
		final Runnable openRunnable = () ->
		{
			try
			{
				IWorkbench workbench = PlatformUI.getWorkbench();
				if (workbench == null) return;

				IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
				if (window == null)
				{
					IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
					if (windows.length > 0) window = windows[0];
				}
				if (window == null) return;

				IWorkbenchPage wbPage = window.getActivePage();
				if (wbPage == null) return;

				// Register with the shared dashboard context BEFORE opening the editor so
				// any dashboard HTTP request fired during init finds the result.
				EmbeddedDashboardContext.getInstance().setLoadtestResult(
					input.getTestId(), repository, result);

				// Activate an existing editor for this result if one is already open.
				IEditorPart existing = wbPage.findEditor(input);
				// An editor already open for an equal input is only activated. Its context entry
				// was registered again just above.
				if (existing instanceof DashboardEditor)
				{
					wbPage.activate(existing);
					opened[0] = (DashboardEditor) existing;
					return;
				}

				IEditorPart part = wbPage.openEditor(input, DashboardEditor.ID);
				if (part instanceof DashboardEditor)
				{
					opened[0] = (DashboardEditor) part;
				}
				else
				{
					// Editor did not open — remove the context entry.
					EmbeddedDashboardContext.getInstance().removeLoadtestResult(input.getTestId());
				}
			}
			catch (Exception e)
			{
				// Any failure removes the context entry, so a result does not stay registered
				// without an editor.
				EmbeddedDashboardContext.getInstance().removeLoadtestResult(input.getTestId());
				Debug.log.out("DashboardEditor.ensureOpenForResult: failed to open editor: " + e.getMessage());
			}
		};

		// On the UI thread the work runs inline. From another thread, syncExec blocks until it
		// finishes, so opened[0] is settled when it is read.
		if (display.getThread() == Thread.currentThread())
		{
			openRunnable.run();
		}
		else
		{
			display.syncExec(openRunnable);
		}

		return opened[0];
	}

	/**
	 * Convenience overload that locates the owning Repository by scanning all open
	 * repositories for one whose TestResultList contains the given result. Falls
	 * back to opening with a null repository if no owner is found.
	 */
	public static DashboardEditor ensureOpenForResult(LoadtestResult result)
	{
		return ensureOpenForResult(findRepositoryForResult(result), result);
	}

	/**
	 * Walks open repositories and returns the first whose TestResultList contains
	 * the given result, or null if no owner is found.
	 */
	private static Repository findRepositoryForResult(LoadtestResult result)
	{
		if (result == null) return null;
		for (Object obj : RepositoryManager.getInstance().getRepositoryList())
		{
			// Every list entry is cast to Repository. contains compares with equals, and the first
			// match wins.
			Repository repo = (Repository) obj;
			if (repo.getTestResultList().contains(result)) return repo;
		}
		return null;
	}

	/**
	 * Promotes this tab's testId to the default data source in the shared
	 * {@link EmbeddedDashboardContext}. Called from focus-gain listeners
	 * so that bringing the tab to the front syncs the default data source to
	 * match. No-op for inputs that are not DashboardEditorInput instances.
	 */
	private void promoteThisTabAsDefault()
	{
		IEditorInput rawInput = getEditorInput();
		if (!(rawInput instanceof DashboardEditorInput))
		{
			return;
		}
		String testId = ((DashboardEditorInput) rawInput).getTestId();
		EmbeddedDashboardContext.getInstance().promoteToDefault(testId);
	}

	// -------------------------------------------------------------------------
	// Chart capture API (supports AI report generation)
	// -------------------------------------------------------------------------

	/**
	 * Prepares the editor for chart capture by creating a fresh CountDownLatch.
	 * Call this before triggering chart rendering in the dashboard.
	 */
	public void prepareForChartCapture()
	{
		// Clearing comes before the new latch is created, so no image from an earlier capture is
		// left in the map for this round.
		_capturedCharts.clear();
		_chartsReadyLatch = new CountDownLatch(1);
		Debug.log.out("DashboardEditor: prepareForChartCapture() — latch created");
	}

	/**
	 * Waits for the dashboard to signal that all charts have been rendered.
	 * Blocks until {@code reportChartsReady()} is called from JavaScript or the timeout elapses.
	 *
	 * @param timeout maximum time to wait
	 * @param unit    time unit of the timeout
	 * @return true if charts signaled ready; false if timed out
	 * @throws InterruptedException if the waiting thread is interrupted
	 */
	public boolean waitForChartsReady(long timeout, TimeUnit unit) throws InterruptedException
	{
		// BrowserFunction callbacks, reportChartsReady among them, run on the SWT UI thread.
		// Waiting here on that thread keeps the JavaScript call from being delivered, so the wait
		// can only end by timeout. Call this from a worker thread.
		CountDownLatch latch = _chartsReadyLatch;
		if (latch == null)
		{
			Debug.log.out("DashboardEditor.waitForChartsReady: no latch — call prepareForChartCapture() first");
			return false;
		}
		boolean ready = latch.await(timeout, unit);
		Debug.log.out("DashboardEditor.waitForChartsReady: " + (ready ? "charts ready" : "TIMED OUT"));
		return ready;
	}

	/**
	 * Returns an immutable snapshot of the chart PNG data captured so far.
	 * Keys are logical chart IDs; values are raw PNG bytes.
	 *
	 * @return unmodifiable snapshot of captured chart images
	 */
	public Map<String, byte[]> getCapturedCharts()
	{
		synchronized (_capturedCharts)
		{
			// Iterating a synchronizedMap requires holding its lock, and the copy constructor
			// iterates. The copy is shallow, so callers get the same byte arrays that are held in
			// the map.
			return Collections.unmodifiableMap(new LinkedHashMap<>(_capturedCharts));
		}
	}

	/**
	 * Hook called when the user clicks a report section action button.
	 * Default implementation only logs; override in subclasses for handling.
	 *
	 * @param sectionId logical section identifier
	 * @param blockId   logical block identifier
	 * @param action    action name
	 */
	protected void onReportSectionAction(String sectionId, String blockId, String action)
	{
		Debug.log.out("DashboardEditor.onReportSectionAction: sectionId=" + sectionId +
			" blockId=" + blockId + " action=" + action + " (no handler registered)");
	}

	/**
	 * Attempts to lazily load ReportGenerator from the WPI ASM Assistant bundle
	 * and invoke report generation via reflection (1.0 pipeline).
	 */
	private void invokeReportGenerationViaReflection(String configJson)
	{
		try
		{
			// Try to find the ASM Assistant bundle
			Bundle asmBundle = findAsmBundle();
			if (asmBundle == null)
			{
				Debug.log.out("DashboardEditor: WpiAsmAssistant bundle not found — cannot generate report");
				return;
			}

			// Load ReportGenerator (1.0 pipeline)
			Class<?> generatorClass = asmBundle.loadClass(
				"com.dalvinia.trainer.asm.assistant.report.ReportGenerator");
			Constructor<?> ctor = generatorClass.getConstructor(Browser.class);
			// The generator is constructed with this editor's browser.
			Object generator = ctor.newInstance(_browser);

			// ReportGenerator.start(String configJson)
			Method startMethod = generatorClass.getMethod("start", String.class);

			// Wire up the generation callback (for future button clicks)
			_reportGenerationCallback = new Consumer<String>()
			{
				@Override
				public void accept(String json)
				{
					invokeReportGenerationViaReflection(json);
				}
			};

			// Set up DOCX export callback
			Method exportMethod = generatorClass.getMethod("exportToDocx", File.class);
			Method getMarkdownMethod = generatorClass.getMethod("getMarkdownReport");
			// Each generation replaces the export callback, so Export DOCX always uses the
			// generator from the latest run. It only logs until that run has produced markdown.
			_exportDocxCallback = new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Object markdown = getMarkdownMethod.invoke(generator);
						if (markdown == null)
						{
							Debug.log.out("DashboardEditor: No report generated yet");
							return;
						}

						// Use Eclipse FileDialog for save location
						org.eclipse.swt.widgets.FileDialog dialog = new org.eclipse.swt.widgets.FileDialog(
							_browser.getShell(), org.eclipse.swt.SWT.SAVE);
						dialog.setText("Export Report to DOCX");
						dialog.setFilterExtensions(new String[] { "*.docx" });
						dialog.setFilterNames(new String[] { "Word Document (*.docx)" });

						String timestamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss")
							.format(new java.util.Date());
						dialog.setFileName("performance_report_" + timestamp + ".docx");

						String path = dialog.open();
						if (path != null)
						{
							exportMethod.invoke(generator, new File(path));
							Debug.log.out("DashboardEditor: Report exported to " + path);
						}
					}
					catch (Exception e)
					{
						Debug.log.out("DashboardEditor: DOCX export failed: " + e.getMessage());
					}
				}
			};

			// Trigger the report generation
			navigateToReportTab();
			startMethod.invoke(generator, configJson);
			Debug.log.out("DashboardEditor: Report generation started via reflection (1.0 pipeline)");
		}
		catch (Exception e)
		{
			Debug.log.out("DashboardEditor: invokeReportGenerationViaReflection failed: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Finds the WPI ASM Assistant bundle via OSGi.
	 *
	 * @return the Bundle, or null if not available
	 */
	private static Bundle findAsmBundle()
	{
		try
		{
			BundleContext ctx = FrameworkUtil.getBundle(DashboardEditor.class).getBundleContext();
			if (ctx == null) return null;

			for (Bundle b : ctx.getBundles())
			{
				if ("com.dalvinia.trainer.asm.assistant".equals(b.getSymbolicName()))
				{
					return b;
				}
			}
		}
		catch (Exception e)
		{
			Debug.log.out("DashboardEditor: findAsmBundle failed: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Shows an error message instead of the browser.
	 *
	 * @param message The error message to display
	 */
	private void showError(String message)
	{
		// Dispose the browser if present
		if (_browser != null)
		{
			_browser.dispose();
			_browser = null;
		}

		_errorLabel = new Label(_body, SWT.CENTER | SWT.WRAP);
		_errorLabel.setText(message);
		_errorLabel.setLayoutData(new org.eclipse.swt.layout.GridData(
			SWT.CENTER, SWT.CENTER, true, true));

		_body.layout(true);
	}

	@Override
	public void setFocus()
	{
		if (_browser != null && !_browser.isDisposed())
		{
			_browser.setFocus();
		}
		else if (_body != null && !_body.isDisposed())
		{
			_body.setFocus();
		}
	}

	@Override
	public void dispose()
	{
		// Clear active instance if this is the one being disposed
		if (_activeInstance == this)
		{
			// Only the instance currently stored clears the static; closing any other dashboard
			// leaves it set.
			_activeInstance = null;
		}

		// Remove the runtime context entry for this editor's result.
		try
		{
			IEditorInput rawInput = getEditorInput();
			if (rawInput instanceof DashboardEditorInput)
			{
				EmbeddedDashboardContext.getInstance().removeLoadtestResult(
					((DashboardEditorInput) rawInput).getTestId());
			}
		}
		catch (Exception e)
		{
			Debug.log.out("DashboardEditor.dispose: failed to remove context entry: " + e.getMessage());
		}

		// Remove the part listener to prevent leaks
		if (_partListener != null)
		{
			// Without this removal, the page would keep a reference to the closed editor.
			getSite().getPage().removePartListener(_partListener);
			_partListener = null;
		}

		super.dispose();
		Debug.log.out("DashboardEditor: Disposed");
	}

	// EditorPart required implementations

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Opening with any other input type fails here, before the site is set.
		if (!(input instanceof DashboardEditorInput))
		{
			throw new PartInitException("Invalid Input: Must be DashboardEditorInput");
		}

		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// Dashboard is read-only, no save needed
	}

	@Override
	public void doSaveAs()
	{
		// Dashboard is read-only, no save needed
	}

	@Override
	public boolean isDirty()
	{
		// Dashboard is read-only, never dirty
		return false;
	}

	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}
}
