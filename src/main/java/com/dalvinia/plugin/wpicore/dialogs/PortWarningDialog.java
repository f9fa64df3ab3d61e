/*
 * Shows a port warning that names the HTTP and SSL port numbers given to the constructor, and
 * embeds a PortConfigurationPanel so the user can change them. The panel reports back through the
 * PortConfigurationPanelUser callbacks. manualConfigSelected and portsChanged keep the OK button
 * enabled, except while manual configuration is on and the last reported ports are invalid. No
 * Cancel button is created, though cancelPressed still closes with a CANCEL code. OK asks the
 * panel to save its settings before closing.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.configuration.PortConfigurationPanel;
import com.dalvinia.plugin.wpicore.configuration.PortConfigurationPanelUser;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class  PortWarningDialog extends TitleAreaDialog implements PortConfigurationPanelUser { 
  
  public static boolean _debug_progress = DebugProperties.getDebugState("PortWarningDialog.progress");
  
// ============== PRIVATE STATE ==================
  
  private int _httpPort, _sslPort;
  private Composite _body,_parent;
  private PortConfigurationPanel _portConfig;
  private Button _okButton;
  /**
   * _initialState holds the validity that setUser reports. _validPorts holds the latest value from
   * setUser or portsChanged, so the OK state can be reapplied when the manual option is toggled.
   */
  private boolean _isManConfig = false, _validPorts = false, _initialState = false;
  
// ============ PUBLIC METHODS ===================
  
  public PortWarningDialog(Shell parentShell, int httpval, int sslval) {
    super(parentShell);
    setShellStyle(SWT.TITLE | SWT.BORDER |SWT.APPLICATION_MODAL |  SWT.RESIZE);
    _httpPort = httpval;
    _sslPort = sslval;
  }  
  
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);    
    setTitle(TextFactory.getText("PortWarningDialog.title"));
    setMessage(TextFactory.getText("PortWarningDialog.message1"), IMessageProvider.ERROR);
    return contents;
  }
  
  protected Control createDialogArea(Composite parent) {
    if ( _debug_progress ){
      Debug.log.out("PortWarningDialog.createDialogArea() -");
    }
    
    _parent = (Composite)super.createDialogArea(parent);

    _body = new Composite(_parent, SWT.NONE);

    _body.setLayout(new GridLayout(1, false));
    _body.setLayoutData(new GridData(GridData.FILL_BOTH | 
                                     GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL |
                                     GridData.GRAB_VERTICAL));
    
    Label msg = new Label(_body,SWT.NONE);
    msg.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    // The two port numbers fill the two arguments of the message template, for example 8080 and
    // 8443.
    msg.setText(TextFactory.getText("PortWarningDialog.message2", new Object[]{_httpPort, _sslPort} ));

    _portConfig = new PortConfigurationPanel(_body, SWT.NONE);    
    // setUser receives this dialog as its callback target and returns whether the current ports
    // are valid; that result seeds both the initial and the latest validity.
    _initialState = _portConfig.setUser(this);
    _validPorts = _initialState;
    // The null check covers the JFace order in which the dialog area is built before the button
    // bar; in that case createButton applies _initialState later.
    if ( _okButton != null )
      {
        _okButton.setEnabled(_initialState);
      }


    _body.layout();

    return _parent;
  }
  
  public boolean close() {
    if (_debug_progress) {
      Debug.log.out("PortWarningDialog.close() -");
    }
    return super.close();
  }
  
  protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {    
    if ( id == IDialogConstants.OK_ID ) {
      // At creation the button follows _initialState only if manual configuration has already been
      // reported; otherwise it starts enabled.
      _okButton = super.createButton(parent,id,  label, defaultButton);
      if ( _isManConfig )
        {
          _okButton.setEnabled(_initialState);
        }
      else
        {
          _okButton.setEnabled(true);
        }
      return _okButton;
    }
     else if ( id == IDialogConstants.CANCEL_ID )
      return null;
    else 
      return super.createButton(parent,id,label,defaultButton);
  }
  
  public String getTitle(){
    return "";
  }
  
  protected void okPressed() {
    if (_debug_progress) {
      Debug.log.out("PortWarningDialog.okPressed() -");
    }
  
    // The panel saves the settings before closing; the dialog keeps no port values beyond the two
    // shown in its message.
    _portConfig.saveSettings();
    setReturnCode(Window.OK);
    close();
  }   
  /** 
   * These two methods are invoked by the port configuration panel
   * when the ports or the manual configuration option change.
   */
  
  public void portsChanged(boolean valid) {
    _validPorts = valid;

    // With manual configuration on, the button tracks validity: portsChanged(false) disables OK,
    // and a later manualConfigSelected(false) enables it again while _validPorts keeps false for
    // reuse.
    if ( _isManConfig )
      {
        _okButton.setEnabled(valid);
      }
    else
      {
        _okButton.setEnabled(true);
      }
  }
  
  public void manualConfigSelected(boolean enabled) {    
    _isManConfig = enabled;

    // The button may not exist yet if the panel reports the option before the button bar is built.
    if ( _okButton != null )
      {
        if ( _isManConfig )
          {
            // Turning manual configuration back on restores the last reported validity instead of
            // assuming the ports are valid.
            _okButton.setEnabled(_validPorts);
          }
        else
          {
            _okButton.setEnabled(true);
          }
      }
  }
    
  protected void cancelPressed() {
    setReturnCode(Window.CANCEL);    
    close();
  }
}
