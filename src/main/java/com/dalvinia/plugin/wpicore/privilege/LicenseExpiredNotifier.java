/*
 * Tells the user that a license has expired. createListener returns a listener whose callback
 * queues the dialog's creation and opening on the UI thread through asyncExec, parented to the
 * active workbench window's shell. The constructor puts the license serial and formatted
 * expiration into the header message, and the body holds the long explanatory text.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.privilege.LicenseExpiredListener;
import com.dalvinia.privilege.PrivilegeSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class LicenseExpiredNotifier extends WpiTitleAreaDialog
{
  public LicenseExpiredNotifier(final Shell shell, final PrivilegeSet license)
  {
    super(shell);
    
    // The expiration is formatted by DateUtil.toDateTimeString before it is placed in the
    // localized message, after the serial.
    setDefaultMessage(TextFactory.getText("LicenseExpiredNotifier.message", 
        new Object[]{license.getSerial(), DateUtil.toDateTimeString(license.getExpiration())}));
  }
  
  @Override
  protected Control createDialogAreaControl(final Composite parent)
  {
    Composite body = new Composite(parent, SWT.NONE);
    body.setLayout(new GridLayout());
    
    Label label = new Label(body, SWT.NONE);
    label.setText(TextFactory.getText("LicenseExpiredNotifier.long_message"));
    
    return label;
  }

  public static LicenseExpiredListener createListener()
  {
    return new LicenseExpiredListener()
    {
      @Override
      public void licenseExpired(final PrivilegeSet license)
      {
        // The license is captured by the runnable, so the dialog shows the set that was passed to
        // this callback.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
        {
          @Override
          public void run()
          {
            LicenseExpiredNotifier dialog = new LicenseExpiredNotifier(PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell(), license);
            
            dialog.open();
          }
        });
      }
    };
  }
}
