package com.dalvinia.plugin.wpicore.welcome;

import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserLaunchContext;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.EclipseTranslationHelper;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.osgi.framework.Bundle;

public class WPWelcomeEditor extends EditorPart
{
	/** Id of this Editor */
	public static final String ID_EDITOR         = "com.dalvinia.plugin.wpicore.welcome.WPWelcomeEditor";
	
	/** Duration to display the animated splash intro before welcome.html. */
	private static final int SPLASH_INTRO_MS     = 5_000;

	public static final String SHOW_WELCOME      = "showWelcome";
	public static final String SETTINGS          = "WelcomeView.SETTINGS";
	
	/** HTTPS source for the Getting Started video. */
	private static final String VIDEO_URL        = "https://www.peltanor.com/videos/load-testing-7.0-quickstart.mp4";

	/** The Browser SWT component used to display welcome.html */
	private Browser _browser;
	
	/** Separate window used to play the video. */
	private Shell   _videoShell;
	
	/**
	 * Constructor
	 */
	public WPWelcomeEditor()
	{
		super();
	}
	
	/**
	 * Initializes the Editor with the Welcome Page
	 * @see org.eclipse.ui.IWorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		parent.setLayout(new FillLayout());
		final Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new BorderLayout());
	    
	    _browser = new Browser(body, SWT.BORDER);
	    _browser.setLayoutData(BorderLayout.CENTER);
	    _browser.addLocationListener(new LocationListener() {

	        @Override
			public void changing(LocationEvent event)
	        {
	        	if (event.location != null && event.location.toLowerCase().startsWith("wpiwelcome://openvideo")) // In-browser, in-app video player
	        	{
	        		event.doit = false;
	        		// By the time this runs the editor may have been closed, so the browser is
	        		// checked again before opening the player.
	        		Display.getDefault().asyncExec(new Runnable() {
	        			@Override
	        			public void run()
	        			{
	        				if (_browser != null && !_browser.isDisposed())
	        					openVideo(VIDEO_URL);
	        			}
	        		});
	        		return;
	        	}
	        	// Only interested in http: or https: URLs...
				else if (!event.location.startsWith("http"))
				{
					// Locations not starting with "http" keep doit untouched, so the embedded
					// browser loads them. These include the file: URLs of the splash page and the
					// extracted welcome page.
					return;
				}
	        	// Support site links open the support wizard instead
	        	else if (event.location.matches("http(s)?://support.peltanor(inc)?.com(/)?"))
				{
					UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_WELCOME_SUPPORT_LINK);
					SupportWizard.launchWizard(getSite().getShell());
					event.doit = false; // Disable the link
					return; // Done
				}
				else // All other http(s) links are special cases where we want to go directly to the system's default browser.
	        	{
	        		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_WELCOME_VIDEO_LINK);
		        	Process launched = null;
		        	try
		        	{
						launched = BrowserConfigurationManager.getInstance().getDefaultBrowser().displayURL(event.location, BrowserLaunchContext.INDEPENDENT_PROCESS);
					}
		        	catch (IOException ie)
					{
		        		Debug.log.out("WPWelcomeEditor$LocationListener.changing - unable to start new browser", ie);
					}
		        	event.doit = (launched == null); // let the embedded browser follow the link only if no external browser was started
	        	}
	        }
			
	        @Override
			public void changed(LocationEvent event) { }
		});

	    final URL url = resolveSplashIntroUrl();
	    if (url != null)
	    {
	    	_browser.setUrl(url.toExternalForm());
	    	// The splash stays up for SPLASH_INTRO_MS (5000 ms) before welcome.html replaces it.
	    	// The editor may be closed during that time, hence the dispose check.
	    	body.getDisplay().timerExec(SPLASH_INTRO_MS, new Runnable() {
	    		@Override
	    		public void run()
	    		{
	    			if (_browser != null && !_browser.isDisposed())
	    			{
	    				loadWelcomePage();
	    				addStartupCheckbox(body); // added only after the splash intro
	    				// The checkbox is added after the body was first laid out, so the layout
	    				// must be redone for it to appear.
	    				body.layout(true);
	    			}
	    		}
	    	});
	    }
	    else
	    {
	    	// Without a splash page the welcome page and checkbox appear at once.
	    	loadWelcomePage();
	    	addStartupCheckbox(body);
	    	body.layout(true);
	    }

	    // Create context-specific Help
		IWorkbenchSite wpSite = getSite();
		IWorkbenchWindow wb_window = wpSite.getWorkbenchWindow();
		wb_window.getWorkbench().getHelpSystem().setHelp(parent, "com.dalvinia.analyzer.help.welcome_editor");
	}

	/**
	 * Loads the welcome page with locale-specific content.
	 * When the page resolves to a JAR URL, the HTML files and fonts are
	 * extracted to a temporary directory and loaded from there.
	 */
	private void loadWelcomePage()
	{
		// Resolve locale-specific welcome page
		URL welcomeUrl = EclipseTranslationHelper.getLocaleSpecificResourceURL("html/welcome/welcome.html");
		
		if (welcomeUrl != null)
		{
			String urlString = welcomeUrl.toExternalForm();
			System.out.println("WPWelcomeEditor: Loading welcome URL: " + urlString);
			
			// If loading from JAR, extract ALL resources to temp directory
			if (urlString.startsWith("jar:"))
			{
				try
				{
					// A jar: URL is not handed to the browser; the page is shown from the
					// extracted copy instead.
					File extractedHtml = extractWelcomeResources();
					File targetHtml = new File(extractedHtml, urlString.substring(urlString.lastIndexOf('/') + 1));
					String fileUrl = targetHtml.toURI().toString();
					System.out.println("WPWelcomeEditor: Extracted to temp location: " + fileUrl);
					_browser.setUrl(fileUrl);
				}
				catch (Exception e)
				{
					System.out.println("WPWelcomeEditor: ERROR extracting welcome resources: " + e.getMessage());
					e.printStackTrace();
					// Any extraction failure shows a fixed message rather than an empty browser.
					_browser.setText("<html><body><h1>Welcome to Web Performance Load Tester</h1><p>Error loading welcome page.</p></body></html>");
				}
			}
			else
			{
				// Load directly for non-JAR URLs
				_browser.setUrl(urlString);
			}
		}
		else
		{
			System.out.println("WPWelcomeEditor: WARNING - Welcome URL is null!");
			_browser.setText("<html><body><h1>Welcome to Web Performance Load Tester</h1><p>Welcome page not found.</p></body></html>");
		}
	}
	
	/**
	 * The checkbox starts from the stored setting and writes it back on every toggle.
	 */
	private void addStartupCheckbox(final Composite body)
	{
		Button show_on_startup = new Button(body, SWT.CHECK);
		show_on_startup.setText(TextFactory.getText("Show_on_startup"));
		show_on_startup.setSelection(isAutoStartEnabled());
		show_on_startup.setLayoutData(BorderLayout.SOUTH);

		show_on_startup.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setAutoStart(((Button) e.widget).getSelection());
			}
		});
	}

	/**
	 * Locates the animated splash intro HTML in com.dalvinia.rcpcore.
	 */
	private URL resolveSplashIntroUrl()
	{
		try
		{
			org.osgi.framework.Bundle rcp = org.eclipse.core.runtime.Platform.getBundle("com.dalvinia.rcpcore");
			if (rcp == null) return null;
			URL entry = rcp.getEntry("resources/splash/splash-loadtester-standalone.html");
			if (entry == null) return null;
			// Converts the bundle entry into a file: URL the embedded browser can load. A missing
			// bundle, a missing entry or any failure returns null, and the welcome page is then
			// shown without the splash.
			return org.eclipse.core.runtime.FileLocator.toFileURL(entry);
		}
		catch (Exception e)
		{
			Debug.log.out("WPWelcomeEditor.resolveSplashIntroUrl - splash intro unavailable", e);
			return null;
		}
	}
	
	/**
	 * @see org.eclipse.ui.IEditorPart#init(IEditorSite, IEditorInput)
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Check Input 
		if (!(input instanceof WPWelcomeInput)) throw new PartInitException("Invalid Input: Must be WPWelcomeInput");
		
        // Any input other than WPWelcomeInput was already rejected with PartInitException, so the
        // name and tooltip always come from a WPWelcomeInput.
        this.setSite(site);
        this.setInput(input);
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
	}
	
	/**
	 * Unsupported in this editor
	 * @see org.eclipse.ui.part.EditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public void doSave(IProgressMonitor monitor) { }

	/**
	 * Unsupported in this editor
	 * @see org.eclipse.ui.part.EditorPart#doSaveAs()
	 */
	@Override
	public void doSaveAs() { }

	/**
	 * Unsupported in this editor
	 * @see org.eclipse.ui.part.EditorPart#isSaveAsAllowed()
	 */
	@Override
	public boolean isSaveAsAllowed()
	{
		return false;
	}

	/**
	 * Unsupported in this editor
	 * @see org.eclipse.ui.part.EditorPart#isDirty()
	 */
	@Override
	public boolean isDirty()
	{
		return false;
	}

	/**
	 * Gives focus to the SWT Browser component
	 * @see org.eclipse.ui.part.EditorPart#setFocus()
	 */
	@Override
	public void setFocus()
	{
		// Set focus to Browser component when we get focus
		_browser.setFocus();
	}
	
	@Override
	public void dispose()
	{
		// The video window is a child of the workbench shell, not of this editor, so it is closed
		// here or it would outlive the editor.
		if (_videoShell != null && !_videoShell.isDisposed())
		{
			_videoShell.dispose();
		}
		super.dispose();
	}
	
	/**
	 * Opens the video in a separate Shell holding a Browser widget that plays the
	 * HTML5 video with its native controls. Sources that are not https or that
	 * contain quotes or angle brackets are ignored.
	 */
	private void openVideo(String videoSource)
	{
		// The source is placed inside a single-quoted HTML attribute, so anything not https, or
		// containing quotes or angle brackets, is ignored.
		if (videoSource == null || !videoSource.startsWith("https://")
				|| videoSource.indexOf('\'') >= 0 || videoSource.indexOf('"') >= 0
				|| videoSource.indexOf('<') >= 0 || videoSource.indexOf('>') >= 0)
		{
			return;
		}
		// Only one player window at a time; a repeated request just brings it to the front.
		if (_videoShell != null && !_videoShell.isDisposed())
		{
			_videoShell.setActive();
			return; // video already open
		}
		try
		{
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_WELCOME_VIDEO_LINK);
			
			final Shell parentShell = getSite().getShell();
			final Shell shell = new Shell(parentShell, SWT.SHELL_TRIM);
			_videoShell = shell;
			shell.setText("Getting Started Video");
			shell.setLayout(new FillLayout());
			
			final Browser videoBrowser = new Browser(shell, SWT.NONE);
			String html = "<!DOCTYPE html><html><head><meta charset='UTF-8'><style>"
					+ "html,body{margin:0;height:100%;background:#000;overflow:hidden;}"
					+ "video{width:100%;height:100%;object-fit:contain;display:block;}"
					+ "</style></head><body><video src='" + videoSource + "' controls autoplay preload='auto'>"
					+ "Your browser does not support the video tag.</video></body></html>";
			videoBrowser.setText(html);
			
			// Default is 900x560, limited to the monitor's client area minus 80, but never below
			// 400x300. For example, a 1024x600 area gives 900x520.
			int w = 900, h = 560;
			Rectangle area = parentShell.getMonitor().getClientArea();
			w = Math.max(400, Math.min(w, area.width - 80));
			h = Math.max(300, Math.min(h, area.height - 80));
			shell.setSize(w, h);
			Rectangle p = parentShell.getBounds();
			// Centred over the parent window's bounds, not over the monitor.
			shell.setLocation(p.x + (p.width - w) / 2, p.y + (p.height - h) / 2);
			
			videoBrowser.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e)
				{
					// The listener sits on the browser because it holds keyboard focus inside the
					// window.
					if (e.keyCode == SWT.ESC) shell.close();
				}
			});
			
			shell.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e)
				{
					// Clearing the field lets the next request open a fresh window.
					_videoShell = null;
				}
			});
			
			shell.open();
			shell.forceActive();
		}
		catch (Throwable t)
		{
			// Cleared so a later click tries again instead of activating a window that failed.
			_videoShell = null;
			Debug.log.out("WPWelcomeEditor.openVideo - failed to open player window", t);
		}
	}
	
	/**
	 * A missing setting counts as enabled. parseBoolean returns false for anything but "true" in
	 * any case, so a stored "false" or "yes" disables it.
	 */
	public static boolean isAutoStartEnabled()
	{
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		String openWelcome = settings.get(SHOW_WELCOME);
		if (openWelcome != null)
		{
			boolean bOpenWelcome = Boolean.parseBoolean(openWelcome);
			if (bOpenWelcome == false) return false;
		}
		return true;
	}

	public static void setAutoStart(boolean auto_start)
	{
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		settings.put(SHOW_WELCOME, Boolean.toString(auto_start));
	}

	/**
	 * Open the Welcome view if the appropriate setting indicates such.
	 */
	public static boolean startup()
	{
		// Returns false when auto-start is off, when there is no active window yet, or when the
		// launch fails.
		if (isAutoStartEnabled())
		{
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if (window == null)
			{
				// No window to open the editor in yet
				Debug.log.out("WPWelcomeEditor.startup - no active workbench window yet; skipping welcome/splash");
				return false;
			}
			// Launch the Welcome (splash intro → welcome.html via createPartControl)
			return WPWelcome.launch(window);
		}
		return false;
	}
	
	/** Temporary directory for extracted welcome resources (HTML + fonts) */
	private static File _welcomeTempDir = null;
	
	/**
	 * Extracts all welcome page resources (HTML files and fonts) from the bundle to a temporary directory,
	 * keeping their relative structure. Failures on single entries are logged and skipped.
	 * 
	 * @return The temporary directory containing the extracted resources
	 */
	private File extractWelcomeResources() throws IOException
	{
		// Use cached temp directory if already extracted
		if (_welcomeTempDir != null && _welcomeTempDir.exists())
		{
			return _welcomeTempDir;
		}
		
        // Create temporary directory
        _welcomeTempDir = new File(System.getProperty("java.io.tmpdir"), "wpi-welcome-" + System.currentTimeMillis());
        _welcomeTempDir.mkdirs();
        // deleteOnExit deletes in reverse order of registration. The directory is registered
        // before its files, so the files go first and the directory can then be removed.
        _welcomeTempDir.deleteOnExit();
        
        Bundle bundle = Platform.getBundle("com.dalvinia.wpicore");
        
        // Extract all HTML welcome pages
        String[] htmlFiles = {"welcome.html", "welcome_fr.html"};
        
        for (String htmlFile : htmlFiles)
        {
        	File targetFile = new File(_welcomeTempDir, htmlFile);
        	extractBundleEntry(bundle, "html/welcome/" + htmlFile, targetFile);
        }
        
        // Create fonts directory
        File fontsDir = new File(_welcomeTempDir, "fonts");
        fontsDir.mkdirs();
        fontsDir.deleteOnExit();
        
        // Extract Inter font files
        String[] fontFiles = {
        	"inter-latin-400-normal.woff2",
        	"inter-latin-500-normal.woff2",
        	"inter-latin-600-normal.woff2",
        	"inter-latin-700-normal.woff2"
        };
        
        for (String fontFile : fontFiles)
        {
        	File targetFile = new File(fontsDir, fontFile);
        	extractBundleEntry(bundle, "html/welcome/fonts/" + fontFile, targetFile);
        }
        
        return _welcomeTempDir;
	}
	
	/**
	 * Extracts a single file from the bundle to the target location.
	 * 
	 * @param bundle The bundle containing the resource
	 * @param path The path within the bundle (e.g., "html/welcome/welcome.html")
	 * @param target The target file to write to
	 */
	private void extractBundleEntry(Bundle bundle, String path, File target)
	{
		try
		{
			URL url = bundle.getEntry(path);
			if (url == null)
			{
				// Entries missing from the bundle are skipped, so no file is created for them.
				return;
			}
			
			// Registered before writing, so a partly written file is still removed at exit.
			target.deleteOnExit();
			
			try (InputStream in = url.openStream();
				 FileOutputStream out = new FileOutputStream(target))
			{
				byte[] buffer = new byte[4096];
				int bytesRead;
				while ((bytesRead = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, bytesRead);
				}
				System.out.println("WPWelcomeEditor: Extracted " + path);
			}
		}
		catch (IOException e)
		{
			// A failed entry is only logged; the remaining entries are still extracted.
			System.out.println("WPWelcomeEditor: Failed to extract " + path + ": " + e.getMessage());
		}
	}
}
