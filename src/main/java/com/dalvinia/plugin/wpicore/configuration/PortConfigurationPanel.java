/*
 * Builds a settings panel with a manual-ports checkbox, HTTP and SSL port fields, a red warning
 * label and a keep-proxified checkbox, all seeded from SystemProperties. Edits in either port
 * field and toggles of the manual checkbox run validatePorts, which sets the warning label and
 * enables, or disables and unchecks, the manual checkbox. The result is then reported to the
 * registered PortConfigurationPanelUser. saveSettings later reads the same widgets, writes ports
 * and mode into SystemProperties, and asks the Recorder to rebind when the effective ports differ
 * from those in use. Port changes are skipped while the Recorder is recording.
 */
package com.dalvinia.plugin.wpicore.configuration;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContextHelpButton;
import com.dalvinia.net.PortTester;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.PortWarningDialog;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/**
 * Ports configuration panel.
 */
public class PortConfigurationPanel extends Composite implements ModifyListener, SelectionListener {
    
    private ValidatedText _http_port;
    private ValidatedText _ssl_port;
    private Button _manual_configure;
    private Button _keep_browser_proxified_button;
    private Label _warningLabel;
    /**
     * Receives validity and manual-mode notifications; null until setUser is called, so the
     * listeners check it before use.
     */
    private PortConfigurationPanelUser _user;

    public PortConfigurationPanel(final Composite parent, final int style) {
        super(parent, style);
        setLayout(new GridLayout(2, false));
        final Composite top = new Composite(this, 0);
        final GridLayout topLayout = new GridLayout(2, false);
        topLayout.marginHeight = 0;
        topLayout.marginWidth = 0;
        top.setLayout(topLayout);
        // The header row spans both columns of the outer two-column grid and holds the checkbox
        // and the help button.
        top.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        
        // Read once to seed the checkbox; validation further down can still uncheck it if the
        // stored ports no longer pass.
        final boolean isManConfig = SystemProperties.getInstance().isManualConfigurePorts();
        _manual_configure = new Button(top, SWT.CHECK);
        _manual_configure.setText(TextFactory.getText("PortConfigPanel.ports"));
        _manual_configure.setSelection(isManConfig);
        _manual_configure.addSelectionListener(this);
        _manual_configure.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        final ContextHelpButton help_button =
            new ContextHelpButton(top, "com.dalvinia.analyzer.help.browser_config_help");
        help_button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        
        final Composite middle = new Composite(this, 0);
        final GridLayout middleLayout = new GridLayout(2, false);
        middleLayout.marginHeight = 0;
        middleLayout.marginWidth = 0;
        middle.setLayout(middleLayout);
        middle.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        final Composite portArea = new Composite(middle, 0);
        portArea.setLayout(new GridLayout(2, false));
        portArea.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));
        final Label httpLabel = new Label(portArea, SWT.NONE);
        httpLabel.setText(TextFactory.getText("HTTP"));
        httpLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _http_port = new ValidatedText(portArea, SWT.BORDER);
        _http_port.setPreferredWidth(5);
        _http_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _http_port.setText(Integer.toString(SystemProperties.getInstance().getPort()));
        _http_port.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        // The listener is attached after setText so that seeding the field does not fire
        // modifyText, whose validatePorts uses _warningLabel, which is only created further down.
        _http_port.addModifyListener(this);
        final Label sslLabel = new Label(portArea, SWT.NONE);
        sslLabel.setText(TextFactory.getText("SSL"));
        sslLabel.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _ssl_port = new ValidatedText(portArea, SWT.BORDER);
        _ssl_port.setPreferredWidth(5);
        _ssl_port.setText(Integer.toString(SystemProperties.getInstance().getSecurePort()));
        _ssl_port.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
        _ssl_port.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1));
        _ssl_port.addModifyListener(this);

        final Composite warningArea = new Composite(middle, 0);
        warningArea.setLayout(new GridLayout(1, false));
        warningArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        _warningLabel = new Label(warningArea, 0);
        _warningLabel.setForeground(ColorCache.RED);
        _warningLabel.setText("");
        // Spans one column and two rows of the single-column warning area.
        _warningLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 2));
        
        _keep_browser_proxified_button = new Button(this, SWT.CHECK);
        _keep_browser_proxified_button.setText(TextFactory.getText("PortConfigPanel.keep_proxified"));
        _keep_browser_proxified_button.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1));
        _keep_browser_proxified_button.setSelection(SystemProperties.getInstance().keepBrowserProxifiedUntilTerminated());
        // While recording, the manual checkbox is locked and no validation runs, matching
        // saveSettings, which leaves ports alone during a recording.
        if (Recorder.getInstance().getRecording() == true) {
        	_manual_configure.setEnabled(false);
        	setupPortFields(false);
        }
        else {
	        setupPortFields(isManConfig);
        }
    }
    
    /**
     * Set the user of this panel.
     * @param hand the user
     * @return true if the ports currently entered are valid
     */
    public boolean setUser(final PortConfigurationPanelUser hand) {
        // hand must be non-null, as it is called directly below. validatePorts runs first because
        // it may uncheck the manual box, so the selection reported afterwards is the validated
        // one.
        _user = hand;
        final boolean valid = validatePorts();
        _user.manualConfigSelected(_manual_configure.getSelection());
        return valid;
    }
    
    /**
     * Save user's settings.
     */
    public void saveSettings() {
        final SystemProperties props = SystemProperties.getInstance();
        // During a recording no port or mode change is written; only the keep-proxified flag at
        // the end is saved.
        if (Recorder.getInstance().getRecording() == false) {
	        // A selected but disabled box is handled like an unselected one and goes to the else
	        // branch.
	        if (_manual_configure.getSelection() && _manual_configure.isEnabled() == true) {
	            boolean httpValid = false;
	            boolean sslValid = false; 
	    
	            final String http = _http_port.getText().trim();
	            if (http.length() > 0) {
	                final int httpvalue = new Integer(http);
	                if (httpvalue > 0) {
	                    // The entered port is stored as soon as it is positive, before its
	                    // availability is known, so an unavailable value still ends up in the
	                    // properties even when manual mode is switched off below.
	                    props.setPort(httpvalue);
	                    // A value equal to the Recorder's current HTTP port counts as valid
	                    // without probing. Otherwise the port is valid only when a probe starting
	                    // at it returns that same port.
	                    if (httpvalue == Recorder.getInstance().getHttpPort()) {
	                    	httpValid = true;
	                    }
	                    else {
		                    final int nextport = PortTester.findAvailableServerPorts(httpvalue, 1);
		                    if (nextport == httpvalue) {
		                    	httpValid = true;
		                    }
	                    }
	                }
	            }
	            
	            // Same checks as for HTTP, against the Recorder's HTTPS port.
	            final String ssl = _ssl_port.getText().trim();
	            if (ssl.length() > 0) {
	                final int sslvalue = new Integer(ssl);
	                if (sslvalue > 0) {
	                    props.setSecurePort(sslvalue);
	                    if (sslvalue == Recorder.getInstance().getHttpsPort()) {
	                    	sslValid = true;
	                    }
	                    else {
		                    final int nextport = PortTester.findAvailableServerPorts(sslvalue, 1);
		                    if (nextport == sslvalue) {
		                    	sslValid = true;
		                    }
	                    }
	                }
	            }
	            
	            // Manual mode is kept only when both ports pass. For example, HTTP 8080 valid and
	            // SSL 8443 unavailable falls to the else branch, which switches to the default
	            // ports.
	            if (httpValid == true && sslValid == true) {
	            	props.setManualConfigurePorts(true);
		            // updatePorts is called only when a configured port differs from the one in
		            // use, so saving unchanged settings does not rebind the recorder.
		            if (props.getPort() != Recorder.getInstance().getInUseHttpPort() || props.getSecurePort() != Recorder.getInstance().getInUseSslPort()) {
		                try {
		                    Recorder.getInstance().updatePorts();
		                }
		                catch (final Exception ex) {
		                    // Any failure to rebind is reported through an asynchronously opened
		                    // warning dialog naming the requested ports; the properties keep the
		                    // new values.
		                    AsyncUpdater.getInstance().openDialog(new PortWarningDialog(
		                    		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
		                    		props.getPort(), 
		                    		props.getSecurePort()));
		                }
		            }
	            }
	            else {
	            	props.setManualConfigurePorts(false);
	                // With manual mode off, the default ports apply, so those are compared against
	                // the ports in use.
	                if (props.getDefaultPort() != Recorder.getInstance().getInUseHttpPort() || props.getDefaultSecurePort() != Recorder.getInstance().getInUseSslPort()) {
		                try {
		                    Recorder.getInstance().updatePorts();
		                }
		                catch (final Exception ex) {
		                    AsyncUpdater.getInstance().openDialog(new PortWarningDialog(
		                    		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
		                            props.getDefaultPort(), 
		                            props.getDefaultSecurePort()));
		                }
		            }
	            }
	        }
	        else {
	        	// Only a switch from manual to automatic needs action; if manual mode was already
	        	// off, nothing changes.
	        	if (props.isManualConfigurePorts() == true) {
	            	props.setManualConfigurePorts(false);
	                if (props.getDefaultPort() != Recorder.getInstance().getInUseHttpPort() || props.getDefaultSecurePort() != Recorder.getInstance().getInUseSslPort()) {
		                try {
		                    Recorder.getInstance().updatePorts();
		                }
		                catch (final Exception ex) {
		                    AsyncUpdater.getInstance().openDialog(new PortWarningDialog(
		                    		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
		                            props.getDefaultPort(), 
		                            props.getDefaultSecurePort()));
		                }
		            }
	        	}
	        }
        }
        // Saved on every call, including during a recording.
        props.setKeepBrowserProxifiedUntilTerminated(_keep_browser_proxified_button.getSelection());
    }
    
    private void setupPortFields(final boolean enable) {
        // Disabling only clears the warning. Enabling revalidates, which may at once disable and
        // uncheck the manual box again.
        if (enable == false) {
            _warningLabel.setText("");
        }
        else {
            validatePorts();
        }
    }

    
    public void modifyText(final ModifyEvent e) {
        // Only the two port fields trigger validation; other sources are ignored.
        if (e.getSource() == _http_port.getTextWidget() || e.getSource() == _ssl_port.getTextWidget()) {
            final boolean valid = validatePorts();
            if (_user != null) {
                _user.portsChanged(valid);
            }
            // A valid edit turns manual mode on by itself. An invalid one has already been
            // unchecked by updateWarning inside validatePorts, so only the user is told.
            if (valid == true) {
            	_manual_configure.setSelection(true);
                if (_user != null) {
                	_user.manualConfigSelected(true);
                }
            }
            else {
                if (_user != null) {
                	_user.manualConfigSelected(false);
                }
            }
        }
    }
    
    private void updateWarning(final String warning) {
        _warningLabel.setText(warning);
        // Any warning disables and unchecks manual mode, so saveSettings then takes its non-manual
        // branch.
        _manual_configure.setEnabled(false);
        _manual_configure.setSelection(false);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty HTTP, empty SSL, zero HTTP,
     * zero SSL, equal ports, then availability of HTTP and then SSL. For example, 8080 and 8080
     * pass the empty and zero checks and stop at the duplicate warning.
     */
    private boolean validatePorts() {
        final String http = _http_port.getText().trim();
        final String ssl = _ssl_port.getText().trim();
        if (http.equals("")) {
            updateWarning(TextFactory.getText("PortConfigPanel.warning_http"));
            return false;
        }
        else if (ssl.equals("")) {
            updateWarning(TextFactory.getText("PortConfigPanel.warning_ssl"));
            return false;
        }
        else {
            final int httpval = new Integer(http);
            final int sslval = new Integer(ssl);
            
            if (httpval == 0) {
                updateWarning(TextFactory.getText("PortConfigPanel.warning_http_nonzero"));
                return false;
            }
            else if (sslval == 0) {
                updateWarning(TextFactory.getText("PortConfigPanel.warning_ssl_nonzero"));
                return false;
            }
            else if (httpval == sslval) {
                updateWarning(TextFactory.getText("PortConfigPanel.warning_duplicate"));
                return false;
            }
            // a port already in use by the recorder counts as available
            int nextport = PortTester.findAvailableServerPorts(httpval, 1);
            // For example, entering 8080 while the recorder's in-use HTTP port is 8080 passes even
            // if the probe returns a different port.
            if (nextport != httpval && httpval != Recorder.getInstance().getInUseHttpPort()) {
            	updateWarning(TextFactory.getText("port:")+" "+httpval+" "+TextFactory.getText("PortConfigPanel.fail2"));
                return false;
            }
            nextport = PortTester.findAvailableServerPorts(sslval, 1);
            if (nextport != sslval && sslval != Recorder.getInstance().getInUseSslPort()) {
            	updateWarning(TextFactory.getText("port:")+" "+sslval+" "+TextFactory.getText("PortConfigPanel.fail2"));
                return false;
            }
        }
        
        // Success clears the warning and re-enables the box but does not select it; callers such
        // as modifyText decide the selection.
        _warningLabel.setText("");
        _manual_configure.setEnabled(true);
        
        return true;
    }

    
    public void widgetDefaultSelected(final SelectionEvent e) {
    }

    
    public void widgetSelected(final SelectionEvent e) {
        if (e.getSource() == _manual_configure) {
            // Checking the box validates twice, once in setupPortFields and once below, and
            // reports that result. Unchecking reports valid, since saveSettings ignores the port
            // fields when the box is off.
            setupPortFields(_manual_configure.getSelection());
            if (_user != null) {
            	if (_manual_configure.getSelection() == true) {
            		_user.portsChanged(validatePorts());
            	}
            	else {
            		_user.portsChanged(true);
            	}
            }
        }
    }
}
