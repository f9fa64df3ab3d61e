/*
 * Shows an error dialog when a demo-license conflict is reported for a network address. The
 * callback only queues a runnable with asyncExec on the workbench display, so the dialog is built
 * on the UI thread, where the runnable resolves the address to a host name and fills the localized
 * message with both.
 */
package com.dalvinia.plugin.wpicore.privilege;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.privilege.DemoConflictListener;
import com.dalvinia.swt.async.MessageDialogUpdate;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class DemoConflictUiHandler implements DemoConflictListener
{
  @Override
  public void demoConflictDetected(final String address)
  {
    Debug.log.out("DemoConflictUiHandler.demoConflictDetected() - CONFLICT!!!");
    
    PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
    {
      @Override
      public void run()
      {
        Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        
        String machine_name = null;
        String machine_address = address;
        
        try
        {
          InetAddress the_address = InetAddress.getByName(machine_address);
          
          // With a null address, getByName yields the loopback address, and this check leaves the
          // name null.
          if (machine_address != null)
            machine_name = the_address.getHostName();
        }
        catch(UnknownHostException e)
        {
          Debug.log.out("DemoConflictUiHandler.run()", e);
          // When the lookup fails, the raw address goes into the name slot and "?" into the
          // address slot of the message.
          machine_name = machine_address;
          machine_address = "?";
        }
        
        String message = TextFactory.getText("DemoConflictUiHandler.shutdown_test", new Object[]{machine_name, 
            machine_address});
        
        MessageDialogUpdate.openError(shell, TextFactory.getText("DemoConflictUiHandler.title"), 
            message);
      }
    });
  }
}
