package com.dalvinia.plugin.wpicore.prefs;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.portal.common.database.EntitlementResult;
import com.peltanor.portal.common.database.PortalServiceDatabase;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.plugin.wpicore.portal.CachedPortalClientSessionAccess;
import com.dalvinia.plugin.wpicore.portal.NewPortalClientAccessor;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.plugin.wpicore.prefs.license.DesktopOnlineEnrollment;
import com.dalvinia.plugin.wpicore.prefs.license.DeviceTokenStore;
import com.dalvinia.plugin.wpicore.prefs.license.LastOnlineEntitlement;
import com.dalvinia.plugin.wpicore.prefs.license.OnlineModelEnrollment;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.ExceptionUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for portal credential settings.
 */
public class PortalPreferencePage extends PreferencePage 
				  implements IWorkbenchPreferencePage {    
    
	Text _email_address, _password;
	Button _signout;
	IWorkbench _workbench;
	/**
	 * This has three states. TRUE means verified, or loaded from stored credentials. FALSE means
	 * verification failed or the stored values were incomplete. Null means edited since the last
	 * check. performOk skips verification only on TRUE.
	 */
	Boolean _credentials_validation_result;
	/**
	 * This holds the session from the last successful verification. It is cleared on every edit,
	 * re-verify and sign-out.
	 */
	CachedPortalClientSessionAccess _session_access;

	static final String PERMLINK_PORTAL_SIGNUP = "portal-signup";
	
	/** The id of this PreferencePage */
    public static final String ID 
    	= "com.dalvinia.plugin.wpicore.prefs.portal";
    
     /**
     * set ImageDescriptor for the TitleArea
     */
    public PortalPreferencePage(){
    	setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
    }
    
    @Override
    public void createControl(Composite parent){
        // The defaults button exists only after the superclass builds the control, so it must be
        // hidden afterwards. It may be null.
        super.createControl(parent);
        
        // hide the "restore defaults" button which is shown by default
        Control restoredefaults = getDefaultsButton();
        if (restoredefaults != null){
        	restoredefaults.setVisible(false);
        }
    }
    
    
    protected Control createContents(Composite parent){
    	parent = new Composite(parent, SWT.NONE);
    	parent.setLayout(new GridLayout(2, false));
    	
    	// add a label at the very top of the page
    	Label heading = new Label(parent, SWT.WRAP);
    	heading.setText(TextFactory.getText("PortalPreferencePage.heading"));
    	GridData heading_layout_data = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
    	// Without a width hint, the wrapping label would widen the page to fit its whole text on
    	// one line.
    	heading_layout_data.widthHint = 400;
    	heading.setLayoutData(heading_layout_data);
    	
    	Button signup = new Button(parent, SWT.PUSH);
    	signup.setText(TextFactory.getText("PortalPreferencePage.signup"));
    	signup.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent evt){
    			PortalActions.openSignupPage();
    		}
    	});
    	signup.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
    	
    	// email address field
    	_email_address = createField(parent, "PortalPreferencePage.username", SWT.NONE);
    	
    	// password field
    	_password = createField(parent, "Password:", SWT.PASSWORD);
    	
    	
    	/* initialize fields */
        FixedIdentity id = SystemProperties.getInstance().getPortalCredentials();
        // Stored credentials count as valid without contacting the portal. TRUE is set first so
        // that initializeCredentialField can lower it to FALSE when either value is empty.
        if (id != null){
        	_credentials_validation_result = Boolean.TRUE;
        	initializeCredentialField(_email_address, id.getUsername());
        	initializeCredentialField(_password, id.getPassword());
        }
        else {
        	_credentials_validation_result = Boolean.FALSE;
        }
    	
    	Composite button_bar = new Composite(parent, SWT.NONE);
    	button_bar.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
    	button_bar.setLayout(new RowLayout(SWT.HORIZONTAL));
    	
    	Button verify = new Button(button_bar, SWT.PUSH); 
    	verify.setText(TextFactory.getText("PortalPreferencePage.verify"));
    	verify.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e){
    			runVerification();
    		}
    	});
    	
    	_signout = new Button(button_bar, SWT.PUSH);
    	_signout.setText(TextFactory.getText("PortalPreferencePage.signout"));
    	// Sign-out is available when a device token or stored credentials exist.
    	_signout.setEnabled(new DeviceTokenStore().hasToken()
    	        || SystemProperties.getInstance().getPortalCredentials() != null);
    	_signout.addSelectionListener(new SelectionAdapter(){
    		public void widgetSelected(SelectionEvent e){
    			performSignOut();
    		}
    	});

    	// This listener is attached only after the fields are filled, so the initial setText calls
    	// do not clear the TRUE result.
    	ModifyListener textchangelistener = new ModifyListener(){
    		public void modifyText(ModifyEvent e){
    			// Any edit discards the message, validation result and session, which forces
    			// performOk to verify again.
    			setMessage(null);
    			_credentials_validation_result = null;
    			_session_access = null;
    		}
    	};
    	
   	
    	// update credentials validation result whenever the fields change
    	_email_address.addModifyListener(textchangelistener);
    	_password.addModifyListener(textchangelistener);
    	
    	return parent;
    }
    
    
    /**
     * Set the value of a text field, marking credentials as invalid if
     * the value is null or empty.
     */
    private void initializeCredentialField(Text field, String value){
    	if (value != null && value.length() > 0){
    		field.setText(value);
    	}
    	else {
    		_credentials_validation_result = Boolean.FALSE;
    	}
    }


	/**
     * Create a Label with a Text element next to it.
     * 
     * @param parent the parent Composite to place these elements into
     * @param label_txt_key an external TextFactory key for the Label contents 
     * @param style used to customize the look of the Text element
     * @return the Text element
     */
    private static Text createField(Composite parent, String label_txt_key, int style){
    	Label label = new Label(parent, SWT.NONE);
    	label.setText(TextFactory.getText(label_txt_key));
    	label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));  

    	Text datafield = new Text(parent, SWT.BORDER|style);
    	datafield.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    	
    	return datafield;
    }
    
    
    /**
     * Verify current credentials against the portal.
     *
     * @return the verified credentials, or null if they are invalid
     *   or an error occurred.
     */
    FixedIdentity runVerification(){
    	// This is cleared first so that every failure path leaves no stale session.
    	_session_access = null;  // trash any previously established session
    	
    	final FixedIdentity id = getSelectedCredentials();
    	// Blank values after trimming are rejected locally, without a portal call.
    	if (id.getUsername().length() == 0){
			setMessage(TextFactory.getText("PortalPreferencePage.username_required"), IMessageProvider.ERROR);
			return null;
    	}
    	else if (id.getPassword().length() == 0){
			setMessage(TextFactory.getText("PortalPreferencePage.password_required"), IMessageProvider.ERROR);
			return null;
    	}
    	
    	final AtomicReference<Boolean> success = new AtomicReference<>();
    	final AtomicReference<EntitlementResult> entitlement = new AtomicReference<>();
    	// Each verification uses a fresh session, and it is kept only on success.
    	final CachedPortalClientSessionAccess session = new CachedPortalClientSessionAccess(new NewPortalClientAccessor(null));
    	// The shell is captured here because the runnable runs outside the UI thread.
    	final Shell shell = getShell();
    	try {
			_workbench.getProgressService().busyCursorWhile(new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask(TextFactory.getText("PortalPreferencePage.verifying"), IProgressMonitor.UNKNOWN);
					try {
                        PortalServiceDatabase db = session.getClient();
                        // A null login result counts as failure.
                        boolean ok = Boolean.TRUE.equals(db.login(id.getUsername(), id.getPassword()));
                        success.set(ok);
                        if(ok) {
                            OnlineModelEnrollment.Outcome outcome = DesktopOnlineEnrollment.enroll(
                                    shell, id.getUsername(), id.getPassword());
                            if (outcome == OnlineModelEnrollment.Outcome.ENROLLED) {
                                entitlement.set(LastOnlineEntitlement.get());
                            } else {
                                // Not enrolled on this verify: still fetch the entitlement
                                // for the page message. Best-effort only - a failure here
                                // must not turn a successful verify into a failure.
                                String deviceToken = new DeviceTokenStore().getToken();
                                long orgId = SystemProperties.getInstance().getPrimaryOrganizationId();
                                // The entitlement check needs a device token and a positive
                                // organization id. Without them the entitlement stays null.
                                if (deviceToken != null && orgId > 0) {
                                    try {
                                        entitlement.set(db.checkEntitlement(deviceToken, orgId));
                                    } catch (Exception entEx) {
                                        Debug.log.out("PortalPreferencePage - entitlement check during Verify failed", entEx);
                                    }
                                }
                            }
                        }
					}
					catch (IOException mue){
                    	// Wrapping the IOException lets busyCursorWhile rethrow it, so the catch
                    	// below shows the error dialog.
                    	throw new InvocationTargetException(mue);
					}
					monitor.done();
				}
			});
		}
		catch (Exception ex) {
            // user cancelled or an error connecting to the portal
            Debug.log.out("PortalPreferencePage - unable to verify account:", ex);

            // Wrap the exception in an IStatus object
            IStatus status = new Status(IStatus.ERROR, "com.dalvinia.wpicore",
                    ExceptionUtils.getMessageForUser(ex), ex);  

            // display this with a nice popup dialog
            ErrorDialog.openError(getShell(), null, TextFactory.getText("PortalPreferencePage.connect_failed"), status);
            
        	// Cancellation and connection errors both mark the credentials as invalid.
        	_credentials_validation_result = Boolean.FALSE;
	
        	return null;
        }
    	
        // indicate whether the credentials are valid
        _credentials_validation_result = success.get();

        if (Boolean.TRUE.equals(_credentials_validation_result)){
        	// The entitlement may be null here, for example when the check was skipped or failed.
        	// The message then shows only the bare success text.
        	LastOnlineEntitlement.set(entitlement.get());
        	setMessage(verifyMessage(entitlement.get()), IMessageProvider.INFORMATION);

        	_session_access = session;
        	
        	SystemProperties.getInstance().markCredentialsValidated();
        	// enable the sign out button
        	if (_signout != null && _signout.isDisposed() == false){
        		_signout.setEnabled(true);
        	}
        	
        	// performOk saves exactly this identity.
        	return id;
        }
       
        // otherwise validation was reported as false
        setMessage(TextFactory.getText("PortalPreferencePage.validation_failed"), IMessageProvider.ERROR);
        
        return null;
    }
 
    
    /**
     * Build the "credentials validated" page message, appending entitlement
     * info when an active entitlement is available. Falls back to the bare
     * success text otherwise.
     */
    private static String verifyMessage(EntitlementResult ent){
        String base = TextFactory.getText("PortalPreferencePage.validation_success");
        // A missing or inactive entitlement gives just the success text.
        if (ent == null || ! ent.isActive()){
            return base;
        }
        int limit = ent.getConcurrentLimit();
        String users = ent.isUnlimited()
                ? "unlimited concurrent users"
                : limit + " concurrent user" + (limit == 1 ? "" : "s");
        // A legacy license has no plan name, so only the user count is shown.
        if ("LEGACY_LICENSE".equals(ent.getSource())){
            return base + " License: " + users + ".";
        }
        // A blank label falls back to the word, as in "Subscription: Subscription, 5 concurrent
        // users."
        String plan = (ent.getSubscriptionLabel() == null || ent.getSubscriptionLabel().isEmpty())
                ? "Subscription" : ent.getSubscriptionLabel();
        return base + " Subscription: " + plan + ", " + users + ".";
    }
        
    
    /**
     * Get the active credentials field values.
     * 
     * @return the active credentials returned as a new FixedIdentity object. 
     */
    private FixedIdentity getSelectedCredentials() {
    	// Both values are trimmed, so leading and trailing spaces in a password are dropped.
    	return new FixedIdentity(_email_address.getText().trim(), _password.getText().trim(), null, null);
    }
    
    /**
     * Sign out of the portal after confirmation and return the page to a
     * clean, signed-out state.
     */
    private void performSignOut(){
    	if (MessageDialog.openConfirm(getShell(), 
    			TextFactory.getText("PortalPreferencePage.signout"), 
    			TextFactory.getText("PortalPreferencePage.signout_confirm")) == false){
    		return;
    	}
    	// run the sign-out under a busy cursor; report success only if it says so
    	final AtomicReference<Boolean> saved = new AtomicReference<>(Boolean.FALSE);
    	try {
			_workbench.getProgressService().busyCursorWhile(new IRunnableWithProgress(){
				public void run(IProgressMonitor monitor) {
					monitor.beginTask(TextFactory.getText("PortalPreferencePage.signing_out"), IProgressMonitor.UNKNOWN);
					saved.set(DesktopOnlineEnrollment.signOut());
					monitor.done();
				}
			});
		}
		catch (Exception ex){
			saved.set(Boolean.FALSE);
			Debug.log.out("PortalPreferencePage.performSignOut - sign-out failed", ex);
		}
    	
    	// reset this page's own fields/state
    	_email_address.setText("");
    	_password.setText("");
    	_credentials_validation_result = null;
    	_session_access = null;
    	if (_signout != null && _signout.isDisposed() == false){
    		_signout.setEnabled(false);
    	}
    	
    	if (Boolean.TRUE.equals(saved.get())){
    		setMessage(TextFactory.getText("PortalPreferencePage.signout_success"), IMessageProvider.INFORMATION);
    	}
    	else {
    		setMessage(TextFactory.getText("PortalPreferencePage.signout_save_failed"), IMessageProvider.WARNING);
    	}
    }
    
    
    // called when the user accepts the page - verify the credentials if needed and save them
    public boolean performOk() {
    	FixedIdentity id;
    	// Two empty fields clear the stored credentials without verification. Whitespace-only
    	// input still goes through verification, which rejects it.
    	if (_email_address.getCharCount() == 0 && _password.getCharCount() == 0){
    		id = null;
    	}
    	else if (Boolean.TRUE.equals(_credentials_validation_result)){
    		id = getSelectedCredentials();
    	}
    	else {
    		// A failed verification returns false, which keeps the preference dialog open.
    		id = runVerification();
    		if (id == null){
    			return false;
    		}
    	}
    	
    	SystemProperties sysprops = SystemProperties.getInstance();
    	sysprops.setPortalCredentials(id);
    	try {
            // A save failure is only logged, and the page still closes.
            sysprops.save();
    	} catch(Exception ex){
    		Debug.log.out("PortalPreferencePage.performOk - failed to save portal credentials", ex);
    	}
    	
    	return true;
    }
	
	
	/**
	 * Called when the page is initialized.
	 *
	 * @param workbench the standard workbench that will display this page
	 */
    public void init(IWorkbench workbench){
    	// The workbench supplies the progress service that runs verification and sign-out.
    	this._workbench = workbench;
    }

    @Override
    public void dispose() {
        _workbench = null;
        super.dispose();
    }
}
