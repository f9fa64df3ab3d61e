/*
 * Shows a replay warning for a test case and offers a checkbox to have network errors removed. The
 * title message names the test case. The body puts a warning line in one composite and the
 * checkbox with a reset note in another. okPressed applies the checkbox to SystemProperties before
 * closing with OK. The checkbox is read only on OK, so cancelling or closing the window changes no
 * setting.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.BorderLayout;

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

public class  ReplayWarningDialog extends TitleAreaDialog 
{
  /**
   * Created in createDialogArea and read in okPressed, so okPressed depends on the dialog area
   * having been built.
   */
  private Button _removeErrors;
  
  public static boolean _debug_progress = DebugProperties.getDebugState("ReplayWarningDialog.progress");
  
// ============ PRIVATE STATE ==============

  private HTTPTestCase _testcase;
  
// ============== PUBLIC METHODS ===================

  public ReplayWarningDialog(Shell parentShell, HTTPTestCase tc) {
    super(parentShell);
    _testcase = tc;
  }
  
  @Override
  protected Control createContents(Composite parent) {
    Control contents = super.createContents(parent);
    setTitle(TextFactory.getText("ReplayWarningDialog.title"));
    // getName is called on the test case passed to the constructor at the moment the contents are
    // built.
    setMessage(TextFactory.getText("ReplayWarningDialog.message", new Object[]{_testcase.getName()}), IMessageProvider.ERROR);
    return contents;
  }

  protected Control createDialogArea(Composite parent) {
    if ( _debug_progress ){
      Debug.log.out("ReplayWarningDialog.createDialogArea() -");
    }
    
    Composite composite = (Composite)super.createDialogArea(parent);
        
    Composite body_wrapper = new Composite(composite, SWT.NONE);
    body_wrapper.setLayout(new BorderLayout());
    
    Composite _body = new Composite(body_wrapper, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 20;
    layout.marginWidth = 20;
    _body.setLayout(layout);

    // The warning goes into _body, while the checkbox and the reset note go into _middle, a
    // separate child of the wrapper placed with BorderLayout.SOUTH.
    Composite top = new Composite(_body, SWT.NONE);
    top.setLayout(new GridLayout(1, false));
    top.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
    
    Label warning = new Label(top, SWT.NONE);
    warning.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
    warning.setText(TextFactory.getText("ReplayWarningDialog.warning_text"));
    
    Composite _middle = new Composite(body_wrapper, SWT.NONE);
    _middle.setLayout(new GridLayout(1, false));
    _middle.setLayoutData(BorderLayout.SOUTH);

    _removeErrors = new Button(_middle, SWT.CHECK);
    _removeErrors.setText(TextFactory.getText("ReplayWarningDialog.remove_errors"));

    Label resetLabel = new Label(_middle, SWT.NONE);
    resetLabel.setText(TextFactory.getText("ReplayWarningDialog.reset_text"));
    
    _body.layout();
    
    return composite;  
  }
  
  public boolean close() {
    if ( _debug_progress ){
      Debug.log.out("ReplayWarningDialog.close() -");
    }   
    return super.close();  
  }
  
  public String getTitle(){
    return "";
  }
  
  protected void okPressed() {
    if (_debug_progress) {
      Debug.log.out("ReplayWarningDialog.okPressed() -");
    }
    // Only a checked box changes anything: it sets the property to true. An unchecked box leaves
    // any earlier value as it was, so this dialog never turns removal off.
    if ( _removeErrors.getSelection() )
      {
        SystemProperties.getInstance().setRemoveNetworkErrors(true);
      }
    // The OK code is set after the property, so a caller acting on OK sees the updated setting.
    setReturnCode(Window.OK);
    close();
  }
  
}
