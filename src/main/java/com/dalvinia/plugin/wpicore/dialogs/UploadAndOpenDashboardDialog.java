/*
 * Asks whether a test result that is not yet on the portal should be uploaded. On confirmation it
 * closes itself and opens an upload dialog for that result and repository. A completion listener
 * then works on the UI thread: after a good upload it builds and opens the dashboard URL for the
 * result, and after a failure it shows an error dialog and logs it. Cancelling just closes with
 * CANCEL.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.portal.DashboardAccessException;
import com.dalvinia.plugin.wpicore.portal.DashboardUrlService;
import com.dalvinia.plugin.wpicore.portal.PortalActions;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UploadAndOpenDashboardDialog extends MessageDialog
{
   private LoadtestResult _result;
   private Repository _repository;

   public UploadAndOpenDashboardDialog(Shell parentShell, LoadtestResult result, Repository repository)
   {
      // The last argument makes button 0, Upload and Open, the default; buttonPressed relies on
      // that index.
      super(parentShell, "Open Dashboard", null,
        "This test result has not been uploaded to the portal yet.\n\n" +
        "Would you like to upload it now and open the analytics dashboard?",
        MessageDialog.QUESTION, new String[] { "Upload and Open", "Cancel" }, 0);
      _result = result;
      _repository = repository;
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      if (buttonId == 0)
      {
         // User clicked "Upload and Open"
         setReturnCode(OK);
         // The question dialog closes before the upload dialog opens, so the two are never shown
         // together.
         close();

         // Start the upload dialog
         TestResultsUploadDialog uploadDialog = new TestResultsUploadDialog(
            getShell(), _result, _repository);

         uploadDialog.setUploadCompletionListener(
            new IUploadCompletionListener()
            {
               @Override
               public void uploadCompleted()
               {
                  // Upload completed successfully - open the dashboard
                  Display.getDefault().asyncExec(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        try
                        {
                           String dashboardUrl = DashboardUrlService.generateDashboardUrl(_result);
                           PortalActions.openURL(dashboardUrl);
                        }
                        catch (DashboardAccessException e)
                        {
                           // A URL failure after a good upload gets its own message pointing to
                           // the Navigator, since the result is already on the portal.
                           MessageDialog.openError(getShell(), "Dashboard Access Error",
                              "Upload succeeded but unable to open dashboard:\n\n" + e.getMessage() +
                              "\n\nYou can access the dashboard later by double-clicking " +
                              "the test result in the Navigator.");
                           Debug.log.out("UploadAndOpenDashboardDialog.uploadCompleted() - Failed to open dashboard", e);
                        }
                     }
                  });
               }

               @Override
               public void uploadFailed(final Exception error)
               {
                  // Upload failed - show error
                  Display.getDefault().asyncExec(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        MessageDialog.openError(getShell(), "Upload Failed",
                           "Failed to upload test result:\n\n" + error.getMessage());
                        Debug.log.out("UploadAndOpenDashboardDialog.uploadFailed()", error);
                     }
                  });
               }
            });

         uploadDialog.open();
      }
      else
      {
         // User clicked "Cancel"
         setReturnCode(CANCEL);
         close();
      }
   }
}
