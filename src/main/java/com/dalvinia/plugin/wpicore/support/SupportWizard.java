/*
 * Gathers a support request through a five-page wizard shown in a dialog, and opens a support page
 * from the portal in a workbench browser if the dialog route throws. The constructor fills the
 * email, title, description, request number and comment from the wizard's settings group. A portal
 * username takes precedence over the stored email. The request data sits in public fields on the
 * wizard, alongside the pages themselves. Finish is enabled only on the last page, and
 * performFinish only records that the wizard completed. A static block builds the set of support
 * form names treated as valid.
 */
package com.dalvinia.plugin.wpicore.support;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.WpiWizard;
import com.dalvinia.plugin.wpicore.wizards.WpiWizardDialog2;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.SupportForm;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SupportWizard extends WpiWizard
{
    /**
     * Created lazily by getFormToolkit and disposed in dispose; it stays null if nothing asks for
     * it.
     */
    private FormToolkit _form_toolkit = null;
    
    public SupportRequestForm _form;
    public SupportFinishedPage _finishedPage;
    public SupportSendingPage _sendingPage;
    public NewRequestPage _newPage;
    public AttachPage _attachPage;
    
    /**
     * Set only by performFinish and read through isFinished, so it stays false if the dialog is
     * cancelled.
     */
    private boolean _finished = false;
    
    /** This is the user's preferred email address. */
    public String _email;
    public String _title;
    public String _desc;
    public String _miscInfo = "";
    
    /** The portal assigned request number. */
    private String _requestNumber = null;
    public String _comment = null;
    
    /** Indicates whether or not support request was successfully submitted to portal. */ 
    public boolean _success = true;
    
    /** Indicates whether to include the msinfo report. */
    public boolean _msinfo = false;
    
    public static final String SETTINGS_GROUP = "wizard.SupportWizard";
    
	private static final String HELP_CONTEXT = "com.dalvinia.analyzer.help.support_request_help" ;

	public static final String EMAIL_NAME = "support_email";
	public static final String REQNUM_NAME = "support_reqnum";
	
	public static final String COMMENT_NAME = "support_comment";
	
	public static final String TITLE_NAME = "support_title";
	public static final String DESCRIP_NAME = "support_desc";
    
    public ITestcase _testcase;
    public BrowserTestcase _rb_testcase;
    public LoadtestResult _results;
    public Repository _repository;
    
    public File _file;
    
    /** The user can select whether to include logs and ai logs. */
    public boolean _includeLogs = true;
    public boolean _includeAiLogs = true;
    
    private SupportForm _support_form;
    /**
     * Assigned once in the static block as an unmodifiable set.
     */
    public static final Set<String> VALID_SUPPORT_FORMS;
    
	/**
	 * Private, so instances come only from the two launchWizard methods.
	 */
	private SupportWizard()
	{
	    setDefaultPageImageDescriptor( WPImageCache.getInstance().getImageDescriptor( "logo32.png" ) );
	    
		IDialogSettings settings = getSettings();
		
	    // get the email address if this comp has configured it with portal.
        if( SystemProperties.getInstance().getPortalCredentials() != null )
        {
            _email = SystemProperties.getInstance().getPortalCredentials().getUsername();
        }
        
        // the email coming from portal overrides the local settings
        if( ( _email == null ) || ( _email.length() == 0 ) ) // if cleared out
        {
            _email = settings.get(EMAIL_NAME);
        }
        if( _email == null )
        {
            _email = "";
        }
	    
        // Each stored value falls back to "" when the settings group has no entry, so these fields
        // start non-null.
        _desc = settings.get( DESCRIP_NAME );
        if (_desc == null) _desc = "";
        
        _title = settings.get( TITLE_NAME );
        if (_title == null) _title = "";
        
        _requestNumber = settings.get( REQNUM_NAME );
        if (_requestNumber == null) _requestNumber = "";
        
        _comment = settings.get( COMMENT_NAME );
        if (_comment == null) _comment = "";
	}
	
	/**
	 * Calls the default constructor first, so the stored email, request number and comment are
	 * kept while the given summary and description replace the stored title and description; a
	 * null argument replaces the non-null default.
	 */
	private SupportWizard( final String summary,
	                       final String description,
	                       final ITestcase testcase )
	{
		this();
		
	    _title = summary;
	    _desc = description;
	    _testcase = testcase;
	}
	
	/**
	 * Pages are added in the order the wizard steps through them; canFinish relies on the finished
	 * page created here, so it must not run before addPages.
	 */
	@Override
	public void addPages() 
	{
		_form = new SupportRequestForm();
        addPage( _form );
        
        _newPage = new NewRequestPage();
        addPage( _newPage );
        
        _attachPage = new AttachPage();
        addPage( _attachPage );
        
        _sendingPage = new SupportSendingPage();
        addPage( _sendingPage );
        
        _finishedPage = new SupportFinishedPage();
        addPage( _finishedPage );
        
        setWindowTitle( TextFactory.getText( "SupportWizard.window.title" ) );
	}
	
    /**
     * Finish stays disabled until the finished page is current, so the earlier pages cannot close
     * the wizard through Finish.
     */
    public boolean canFinish()
    {
        if( _finishedPage.isCurrentPage() )
        {
            return true;
        }
        return false;
    }
    
    /**
     * Sends nothing; it only marks completion and lets the dialog close.
     */
    public boolean performFinish()
    {
        _finished = true;
        return true;
    }

    /**
     * Needs the wizard's shell, so it can only be called once the dialog has created it; the
     * toolkit takes the shell's background so form widgets blend with the page.
     */
    public FormToolkit getFormToolkit()
    {
        if ( _form_toolkit == null )
        {
            _form_toolkit = new FormToolkit( getShell().getDisplay() );
            _form_toolkit.setBackground( getShell().getBackground() );
        }
        return _form_toolkit;
    }

    public void dispose()
    {
    	super.dispose();
    	
    	if ( _form_toolkit != null )
    	{
    	    _form_toolkit.dispose();
    	}
    }
    
    public boolean isFinished()
    {
    	return _finished;
    }
    
    /**
     * All stored values are read from the SETTINGS_GROUP section of the plugin's settings.
     */
    public IDialogSettings getSettings()
    {
        return WpiCore.getDefault().getSettings( SETTINGS_GROUP );
    }
    
    public String getHelpContext()
    {
        return HELP_CONTEXT;
    }
    
    public String getRequestNumber()
    {
        return _requestNumber;
    }
    
    public SupportForm getSupportForm()
    {
        return _support_form;
    }
    
    public void setSupportForm( SupportForm f )
    {
        _support_form = f;
    }
    
    /**
     * The cast throws ClassCastException if the active support type is not a SupportForm.
     */
    public static SupportForm getDefaultForm()
    {
        return (SupportForm)PrivilegeManager.getInstance().
                                             getActiveSupportStatus().
                                             getSupportType();
    }
    
    /**
     * Asks the portal whether support requests can be entered through the wizard.
     * 
     * @return Whether or not Support Requests are currently being accepted.
     */
    public static boolean acceptingSupportRequests()
    {
        String result = Transactor.get( SystemProperties.getInstance().
                                        getPermlink( "support" ) );
        if ( result == null )
        {
            // means we encountered some kind of comm error. 
            return false;
        }
        
        // otherwise the response should be either "true" or "false".
        return result.trim().equals( "true" );
    }
    
    /**
     * Tries the wizard dialog first; if that throws, it logs and retries with the browser route. A
     * second failure is only logged, so callers never see an exception.
     */
    private void launch( Shell s )
    {
        // first try: assume support requests are being accepted...
        boolean accepting_support_requests = true; 
        
        try
        {
            launch( s, accepting_support_requests );
        }
        catch ( Throwable e1 )
        {
            Debug.log.out( "Error while trying to make a support request.", e1 );
            
            try
            {
                // second try... flip the check for support requests...
                launch( s, !accepting_support_requests );
            }
            catch ( Throwable e2 )
            {
                Debug.log.out( "Error while attempting alternate strategy to make a support request.", e2 );
            }
        }
    }
    
    private void launch( Shell s, boolean accepting_support_requests )
    throws PartInitException, MalformedURLException
    {
        if ( accepting_support_requests )
        {
            new WpiWizardDialog2( s, this ).open();
        }
        else
        {
            // Throws MalformedURLException if the permlink is not a well-formed URL, which sends
            // the first attempt's failure into the logged catch.
            URL url = new URL( SystemProperties.getInstance().getPermlink( "start-support-request" ) );
            PlatformUI.getWorkbench().getBrowserSupport()
                      .createBrowser( null )
                      .openURL( url );            
        }
    }
    
    /**
     * Opens the wizard with values taken only from the stored settings and portal credentials.
     */
    public static void launchWizard( Shell s )
    {
        new SupportWizard().launch( s );
    }
    
	/**
	 * Opens the wizard with the summary and description prefilled and the testcase attached to it.
	 */
	public static void launchWizard( Shell s,
	                                 String summary,
	                                 String description,
	                                 ITestcase testcase )
	{
	    new SupportWizard( summary, 
	                       description,
                           testcase ).launch( s );
	}
	
	static
	{
	    // Holds every SupportForm constant name plus the extra names below.
	    Set<String> forms = new HashSet<String>(10);
	    for (SupportForm form : SupportForm.values())
	    {
	        forms.add(form.name());
	    }
	    
	    // These two names are valid even though they need not be SupportForm constants, so
	    // membership here does not guarantee SupportForm.valueOf succeeds.
	    forms.add("WPA");
	    forms.add("WPL");
	    
	    VALID_SUPPORT_FORMS = Collections.unmodifiableSet(forms);
	}
}
