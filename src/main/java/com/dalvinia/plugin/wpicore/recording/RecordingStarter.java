package com.dalvinia.plugin.wpicore.recording;

import com.webperfcenter.browser.Browser;
import com.webperfcenter.browser.BrowserConfigurationManager;
import com.webperfcenter.browser.BrowserLaunchIntercept;
import com.webperfcenter.browser.Chrome;
import com.webperfcenter.net.ssl.ServerCertificateManager;
import com.webperfcenter.net.ssl.SystemCertificateStore;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.RealBrowserRecordCommand;
import com.webperfcenter.trainer.recorder.RecordCommand;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.peltanor.plugin.wpicore.navigator2.resources.BrowserTestcaseResource;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.server.proxy.UrlIntercept;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.browser.BrowserLaunchSynchronizer;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.realbrowsers.BrowserHttpTransactionHandler;
import com.dalvinia.realbrowsers.NavigationPageBreakHandler;
import com.dalvinia.realbrowsers.RBIMessageType;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.realbrowsers.RecordingStatusHandler;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.NameManager;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Starts HTTP (extension-based) and real-browser recordings in Chrome. Both paths resolve a
 * repository and pick a testcase name. When no Chrome installation is found, they stop with
 * ChromeRequiredDialog.
 */
public class RecordingStarter
{
	/**
	 * Start an HTTP recording through the Chrome browser extension.
	 */
	public void startRecording( boolean show_options_dialog, Repository repo )
	{
		// If no repo was specified or the repo is closed, try to find a different one 
		if ( repo != null && repo.isClosed() )
			repo = null;
		
		// If no repo specified, try to find one or create one
		if ( repo == null )
		{
			// A null or closed repo falls back to the first repository in the manager's list. The
			// default repository is opened only when that list is empty.
			List<Repository> repos = RepositoryManager.getInstance().getRepositoryList();
			if ( repos.size() > 0 )
				repo = repos.get( 0 );
		}
		if ( repo == null )
			repo = RepositoryManager.getInstance().openRepository( RepositoryManager.getInstance().getDefaultRepositoryName() );

		// Populate default settings using specified repo
		StartRecordingDialogResult result = new StartRecordingDialogResult();
		result.network_speed_setting = 
				NetworkSpeedSettingManager.getInstance().getRecordDefaultSetting();

		result.repository = repo;
		
		// Generate a unique testcase name
		List<HTTPTestCase> testcases = repo.getTestcaseList();
		// Only HTTP testcase names are passed as names to avoid here. startRealBrowserRecording
		// also adds browser testcase names.
		List<String> related = new ArrayList<String>();
		for ( HTTPTestCase testcase : testcases )
		    related.add( testcase.getName() );
       	result.testcase_name = NameManager.synthesizeName( TextFactory.getText( "New_Recording" ), related );
       	result.browser = resolveChromeForRecording();
        // Without Chrome, the method returns before any extension setup or record command, so
        // there is nothing to stop.
        if (result.browser == null)
        {
        	Debug.log.out("RecordingStarter.startRecording() - Chrome not found! HTTP recording requires Chrome.");
        	ChromeRequiredDialog chromeDialog = new ChromeRequiredDialog(_window.getShell());
        	chromeDialog.open();
        	return;
        }

        // Launch via browser extension (HTTP recording only supports Chrome)
        launchBrowserExtensionRecording(result);
	}
	
	/**
	 * Launch recording via browser extension.
	 * HTTP recording only supports Chrome, so when system Chrome is found
	 * it's auto-added to the browser list.
	 */
	private void launchBrowserExtensionRecording(StartRecordingDialogResult result)
	{
        // A failed setup clears SETUP_COMPLETE so the next start retries installation. This start
        // then returns before any record command is created.
        try
        {
            // Install the extension unless already set up, or on every start if configured to.
            if ( !Chrome.SETUP_COMPLETE ||
                 SystemProperties.getInstance().isSetupChromeRecordingExtensionEverytime() )
                Chrome.setupBrowserExtensions( resolveBundleSourcePath() );
        }
        catch (Exception ex)
        {
            Chrome.SETUP_COMPLETE = false;
            Debug.log.out("RecordingStarter.launchBrowserExtensionRecording()", ex);
            return;
        }

        Chrome.ensureDeveloperModeEnabled();
        
        // Register listeners for recording status and browser transactions (once only)
        if (!_extension_handlers_registered)
        {
            // The flag is static, so handlers are added once per class load across all instances.
            // Adding them again would deliver each message to a second copy of each handler.
            RealBrowserIntegration.getInstance().addListener( RBIMessageType.RecordingStatus, 
                                                              new RecordingStatusHandler() );
            RealBrowserIntegration.getInstance().addListener( RBIMessageType.HttpTransaction, 
                                                              new BrowserHttpTransactionHandler() );
            // Two handlers are registered for HttpTransaction, and both receive every transaction
            // message.
            RealBrowserIntegration.getInstance().addListener( RBIMessageType.HttpTransaction, 
                                                              new NavigationPageBreakHandler() );
            _extension_handlers_registered = true;
        }
        
        // The record command runs before any setup dialog. Every later abort path must therefore
        // call StopAction.stopRecording() to end it.
        RecordCommand command = new RecordCommand( result.testcase_name, result.repository,
                                                   result.network_speed_setting );
        command.execute();
        Recorder recorder = Recorder.getInstance();
        recorder.setBrowser( result.browser );
        
        // Inject the recorder URL into the extension before the browser launches.
        try {
            // An injection failure is only logged, and recording continues.
            Chrome.injectRecorderUrl();
        } catch (Exception ex) {
            Debug.log.out("RecordingStarter.launchBrowserExtensionRecording() - Failed to inject recorder URL", ex);
        }

        // --- Setup Wizard ---
        // Show the guided extension setup wizard when required.
        // When the wizard is shown, it handles launching Chrome itself, so we
        // must NOT also call launchBrowserForExtensionRecording() in that case.
        boolean setupWizardLaunchedChrome = ExtensionSetupWizard.isSetupRequired();
        // The requirement is captured before showSetupIfRequired runs. The captured value, not a
        // fresh check, later decides whether the developer-mode prompt and the Chrome launch are
        // skipped.
        int setupResult = ExtensionSetupWizard.showSetupIfRequired(_window.getShell(), result.browser);
        if ( setupResult != Window.OK )
        {
            // User cancelled — abort recording
            Debug.log.out("RecordingStarter.launchBrowserExtensionRecording() - Extension setup cancelled by user");
            StopAction.stopRecording();
            return;
        }

        // --- Developer Mode Check ---
        // Check developer mode and prompt if OFF. Skipped when the setup wizard
        // launched Chrome.
        if ( !setupWizardLaunchedChrome )
        {
            boolean dev_mode = Chrome.isDeveloperModeEnabled();
            if ( !dev_mode )
            {
                Debug.log.out( "RecordingStarter: Developer mode is OFF in recording profile \u2014 prompting user" );
                DeveloperModeDialog devModeDialog = new DeveloperModeDialog( _window.getShell(), result.browser );
                int devResult = devModeDialog.open();
                if ( devResult != Window.OK )
                {
                    Debug.log.out( "RecordingStarter: Developer mode dialog cancelled by user" );
                    StopAction.stopRecording();
                    return;
                }
            }
        }

        // The progress dialog opens before the editor and before Chrome is launched.
        RecordingProgressDialog dialog = new RecordingProgressDialog(recorder, result.browser);
        dialog.open();
        try
        {
        	// An editor failure is logged only; the recording stays active.
        	EditorManager.getInstance().openTestcaseEditor( _window, result.repository, recorder.getCurrentTestcase() );
        }
        catch( PartInitException e )
        {
            Debug.log.out("RecordingStarter.launchBrowserExtensionRecording() - unable to open editor", e);
        }
        
        // Only launch Chrome if the setup wizard did NOT already launch it.
        if ( !setupWizardLaunchedChrome )
            BrowserLaunchSynchronizer.launchBrowserForExtensionRecording(result.browser, null);
	}
	
	/**
	 * Start a real browser recording in Chrome.
	 */
	public void startRealBrowserRecording( Repository repo )
	{
		// Resolve repository (same logic as startRecording)
		if ( repo != null && repo.isClosed() )
			repo = null;
		if ( repo == null )
		{
			List<Repository> repos = RepositoryManager.getInstance().getRepositoryList();
			if ( repos.size() > 0 )
				repo = repos.get( 0 );
		}
		if ( repo == null )
			repo = RepositoryManager.getInstance().openRepository(
					RepositoryManager.getInstance().getDefaultRepositoryName() );

		StartRecordingDialogResult result = new StartRecordingDialogResult();
		result.repository = repo;

		// Generate unique name
		List<String> related = new ArrayList<String>();
		for ( HTTPTestCase testcase : repo.getTestcaseList() )
			related.add( testcase.getName() );
		for ( SteppedTestcase testcase : repo.getBrowserTestcaseList() )
			related.add( testcase.getName() );
		result.testcase_name = NameManager.synthesizeName(
				TextFactory.getText( "New_Recording" ), related );

		result.browser = resolveChromeForRecording();
		if (result.browser == null)
		{
			Debug.log.out("RecordingStarter.startRealBrowserRecording() - Chrome not found! Real browser recording requires Chrome.");
			ChromeRequiredDialog chromeDialog = new ChromeRequiredDialog(_window.getShell());
			chromeDialog.open();
			return;
		}
		launchRealBrowserRecording( result );
	}
	
	/**
	 * Unlike the HTTP path, extensions are installed on every start regardless of SETUP_COMPLETE.
	 * No setup wizard or developer-mode prompt is shown.
	 */
	private void launchRealBrowserRecording( StartRecordingDialogResult result )
	{
        // Always install/update the browser extensions for real browser recording
        try
        {
            Chrome.setupBrowserExtensions( resolveBundleSourcePath() );
        }
        catch (Exception ex)
        {
            Chrome.SETUP_COMPLETE = false;
            Debug.log.out("RecordingStarter.launchRealBrowserRecording() - extension setup failed", ex);
            return;
        }
        Chrome.ensureDeveloperModeEnabled();

        // Inject the recorder URL for the real browser extension
        try
        {
            // An injection failure is logged, and the record command still runs.
            Chrome.injectRealBrowserRecorderUrl();
        }
        catch (Exception ex)
        {
            Debug.log.out("RecordingStarter.launchRealBrowserRecording() - Failed to inject recorder URL", ex);
        }

        RealBrowserRecorder recorder = RealBrowserRecorder.getInstance();

        // Start the real-browser recording command
        RealBrowserRecordCommand command = new RealBrowserRecordCommand(
                result.testcase_name, result.repository, result.browser, getRealBrowserLaunchURL() );
        try
        {
            // Unlike the HTTP path, a failing command is caught here, and the recording is stopped
            // before any dialog opens.
            command.execute();
        }
        catch (Exception e)
        {
            Debug.log.out("RecordingStarter.launchRealBrowserRecording()", e);
            StopAction.stopRecording();
            return;
        }

        // Show a progress dialog to indicate recording is active.
        new RecordingProgressDialog( recorder, result.browser ).open();

        try
        {
            new BrowserTestcaseResource( result.repository, recorder.getTestcase() )
                    .open( NavigatorResource.OpenWith.BROWSER_TESTCASE_EDITOR );
        }
        catch (Exception e)
        {
            // Non-fatal: editor opening failure should not block recording
            Debug.log.out("RecordingStarter.launchRealBrowserRecording() - unable to open test case editor", e);
        }
	}
	
	/**
	 * Launch virtual user recording through the recording proxy, using
	 * redirect intercepts for the diagnostic pages.
	 */
	@SuppressWarnings("unused")
	private void launchVirtualUserRecording( StartRecordingDialogResult result )
	{
        // The certificate check runs before the record command, so an install prompt comes before
        // recording starts.
        initializeBrowserCertificates( result.browser );
        
        RecordCommand command = new RecordCommand( result.testcase_name, result.repository,
                                                   result.network_speed_setting );
        command.execute();
        Recorder recorder = Recorder.getInstance();

        try
        {
        	EditorManager.getInstance().openTestcaseEditor( _window, result.repository, recorder.getCurrentTestcase() );
        }
        catch( PartInitException e )
        {
            Debug.log.out("StartReplayBaseAction.run() - unable to open editor", e);
        }
        
		recorder.setBrowser( result.browser );
        // One UUID tags both the plain and secure diagnostic URLs, so the two intercepts differ
        // only by their base page.
        String uuid = UUID.randomUUID().toString();
        String test_url = SystemProperties.getInstance().getDiagnosticPageURL() + "?c=" + uuid;
        HttpResponse response = HttpResponseFactory.createRedirect( BrowserLaunchIntercept.getBrowserSplashIntercept().getUrl(),
																	BrowserLaunchIntercept.getVersionForInterceptResponses() );
        UrlIntercept initial_intercept = new UrlIntercept( test_url, response, Integer.MAX_VALUE );
        
        String test_url_secure = SystemProperties.getInstance().getDiagnosticPageSecureURL() + "?c=" + uuid;
        HttpResponse response_secure = HttpResponseFactory.createRedirect( BrowserLaunchIntercept.getBrowserSecureSplashIntercept().getUrl(),
																		   BrowserLaunchIntercept.getVersionForInterceptResponses() );
        UrlIntercept initial_intercept_secure = new UrlIntercept( test_url_secure, response_secure, Integer.MAX_VALUE );
        
        recorder.registerIntercept( initial_intercept_secure );
        
        recorder.registerIntercept(initial_intercept);
        BrowserLaunchIntercept.getBrowserRenderTestIntercept().resetUsageCount(); // restart intercept usage counter
        
        RecordingProgressDialog dialog = new RecordingProgressDialog(recorder, result.browser, initial_intercept,
                                                                     BrowserLaunchIntercept.getBrowserRenderTestIntercept() );
        dialog.open();
        BrowserLaunchSynchronizer.configureAndLaunchBrowser( result.browser, test_url, recorder );
	}
	
	/**
	 * Determine which page to open for real browser (RBI) recording.
	 * Uses ready-realbrowser.html from the extension directory if available,
	 * falling back to the configured start page, then to a blank tab.
	 */
	public static String getRealBrowserLaunchURL()
	{
	    // Prefer ready-realbrowser.html from the extension directory
	    File landingPage = new File( Chrome.getBrowserExtensionLocation(), "ready-realbrowser.html" );
	    if ( landingPage.exists() )
	        return "file://" + landingPage.getAbsolutePath();

	    // Fall back to the configured start page
	    File file = SystemProperties.getInstance().getRealBrowserStartPage();
	    if(file != null){
	        return "file://" + file;
	    }
	    Debug.log.out("RecordingStarter.getRealBrowserLaunchURL() - No landing page found, using blank page");
	    return "about:blank";
	}
	
	// ---- Shared helper methods ----

	/**
	 * @param browser the browser that will be working with generated certificates
	 */
	private void initializeBrowserCertificates( Browser browser )
	{
        try
        {
            // A browser without a root store gets no certificate prompt. Any exception here is
            // logged, and the caller carries on.
            SystemCertificateStore rootcastore = browser.getRootCertificateStore();
            if (rootcastore == null)
            	return;
            X509Certificate rootcert = ServerCertificateManager.getInstance().getCACertificate();
            // If the CA certificate is already installed, no dialog is shown.
            if (rootcastore.containsCertificate( rootcert ))
            	return;
            InstallCertificateDialog dialog = new InstallCertificateDialog( _window.getShell(), rootcastore, rootcert );
            // Blocking makes the caller wait for the user's install decision before the browser is
            // launched.
            dialog.setBlockOnOpen(true);
            dialog.open();
        }
        catch (Exception ex)
        {
            Debug.log.out("StartRecordingAction - unable to access browser certificate store:", ex);
        }
	}

	/*
	 * @param selection can be null.
	 * @return null if unable to find an appropriate repo.
	 */
	public static Repository getTargetRepository( ISelection selection )
	{
		Repository repo = null;
		selection = PeltaNorSelections.resolveSingular(selection);
		// Look for repo in selection
		if ( selection instanceof IRepositoryElementSelection ) {
		    repo = ((IRepositoryElementSelection)selection).getRepository();
		}
		// A NavigatorSelection with selected repositories overrides any repository found by the
		// previous check. The first one from its iterator is used.
		if ( selection instanceof NavigatorSelection ) {
		    if ( ((NavigatorSelection)selection).getSelectedRepositories().size() > 0 ) {
		        repo = ((NavigatorSelection)selection).getSelectedRepositories().iterator().next();
		    }
		}
		// If no repo was specified, try to find one
		// to use - only if there is only one
		if ( repo == null ) {
			// Unlike startRecording, an unselected repository is chosen only when exactly one
			// exists. With zero or several, null is returned, and nothing is opened.
			List<Repository> repos = RepositoryManager.getInstance().getRepositoryList();
			if ( repos.size() == 1 )
				repo = repos.get( 0 );
		}
		return repo;
	}
	
	/**
	 * The window is captured at construction, so instances must be created on the UI thread with
	 * an active workbench window. Every getShell() call here depends on it.
	 */
	protected IWorkbenchWindow _window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	
	/**
	 * @return the Chrome Browser from the browser configuration,
	 *         or null if no Chrome installation was found on the system.
	 *
	 * Strategy:
	 *   1. Check the cached registry — verify the path still exists on disk.
	 *   2. If not found or path stale, re-detect system Chrome just-in-time.
	 *   3. If detection succeeds, register the new path in the registry.
	 *   4. Never silently fall back to a different browser.
	 */
	private Browser resolveChromeForRecording()
	{
	    BrowserConfigurationManager mgr = BrowserConfigurationManager.getInstance();
	    Browser chrome = mgr.getChromeBrowser();

	    // Accept cached Chrome only when its configured executable still exists.
	    if ( chrome != null )
	    {
	        String chrome_path = chrome.getPath();
	        // A cached entry whose executable path is null or missing is deleted from the
	        // configuration before re-detecting.
	        if ( chrome_path == null || !new File( chrome_path ).exists() )
	        {
	            Debug.log.out( "RecordingStarter: cached Chrome path no longer exists, re-detecting: "
	                    + chrome_path );
	            mgr.delete( chrome );
	            chrome = null;
	        }
	    }

	    if ( chrome == null )
	    {
	        Debug.log.out( "RecordingStarter: Chrome not in cached browser list; detecting Chrome installation" );
	        List<Browser> chromes = Chrome.findInstallations();
	        if ( chromes != null && !chromes.isEmpty() )
	        {
	            // The first detected installation is used and registered, so later calls accept it
	            // from the cache while its path exists.
	            chrome = chromes.get( 0 );
	            mgr.addBrowser( chrome );
	        }
	    }

	    return chrome;
	}

	/**
	 * Return the WpiCore bundle root directory on disk. If the bundle is not
	 * a directory, its root entry is resolved to a file URL via FileLocator.
	 */
    private static String resolveBundleSourcePath() throws IOException
    {
        File bundleFile = FileLocator.getBundleFile( WpiCore.getDefault().getBundle() );
        // A directory (unpacked) bundle is returned as-is. A jarred bundle is resolved through
        // FileLocator.toFileURL instead.
        if ( bundleFile.isDirectory() )
            return bundleFile.toString();
        URL rootEntry = WpiCore.getDefault().getBundle().getEntry( "/" );
        if ( rootEntry == null )
            throw new IOException( "Cannot access WpiCore bundle root" );
        try
        {
            URL fileUrl = FileLocator.toFileURL( rootEntry );
            // URIUtil.toURI is used so file URLs containing unencoded characters such as spaces
            // still convert to a File.
            return new File( URIUtil.toURI( fileUrl ) ).getAbsolutePath();
        }
        catch ( URISyntaxException e )
        {
            throw new IOException( "Invalid bundle URL: " + e.getMessage(), e );
        }
    }

	/** Tracks whether browser extension message handlers have been registered */
	private static boolean _extension_handlers_registered = false;
}
