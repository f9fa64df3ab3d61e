/*
 * Opens the load test configuration editor for the selected testcase. run first warns through a
 * blocking dialog when the testcase's last replay did not succeed, and stops unless that dialog
 * reports it is OK to test. It then reuses the last load profile in the repository that already
 * contains the testcase, or creates one holding just this testcase, and opens it; a failure to
 * open is logged and shown in an error dialog. updateSelection enables the action only while the
 * application is idle.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.playback.LoadTestNoReplaysDialog;
import com.dalvinia.plugin.wpicore.playback.actions.PlaybackSelectionListenerAction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.RepositoryTools;
import com.dalvinia.swt.WPImageCache;

import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class LoadTestTestcaseAction extends PlaybackSelectionListenerAction
{
   /**
    * The size selects which variant of the play-all icon the image cache returns.
    */
   public LoadTestTestcaseAction(int size)
   {
      super(TextFactory.getText("Load_Test"));
      WPImageCache images = WPImageCache.getInstance();
      setImageDescriptor(images.getImageDescriptor(size, "play-all.png"));
   }

   @Override
   public void run()
   {
      ITestcase testcase = getTestcaseSelection().getITestcase();
      if (! testcase.lastReplayIsSuccessful())
      {
          LoadTestNoReplaysDialog dialog =
             new LoadTestNoReplaysDialog(
                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                Collections.singleton(testcase.getName()));

          // Blocking makes open return only after the dialog closes, so isOkToTest reflects the
          // user's answer.
          dialog.setBlockOnOpen(true);
          dialog.open();
          if (! dialog.isOkToTest())
          {
             return;
          }
      }

      LoadProfile profile = findTargetLoadProfile();
      // The flag is passed to the editor together with the profile.
      boolean isnew = (profile == null);
      if (isnew)
      {
         // The new profile is created in the selection's repository with the selected testcase as
         // its only testcase.
         profile = RepositoryTools.createNewLoadProfile(getTestcaseSelection().getRepository(), 
                                                 Collections.singleton(getTestcaseSelection().getITestcase()));
      }
      
      try
      {
         EditorManager.getInstance().openLoadtestConfigEditor(
               getTestcaseSelection().getRepository(),
               profile, isnew);

      }
      catch (PartInitException pie)
      {
         Debug.log.out(
            "LoadTestTestcaseAction - unable to open " + 
            "load configuration editor", pie);
         // The exception's localized message becomes the status shown in the error dialog, with
         // the exception attached.
         IStatus status = new Status(IStatus.ERROR,
                                     "com.dalvinia.wpicore",
                                     pie.getLocalizedMessage(),pie);
         ErrorDialog.openError(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
            null,
            null,
            status);

      }
   }
   
   /**
    * Returns the profile nearest the end of the repository's list that has an entry for the
    * selected testcase, compared by reference, or null when none has one.
    */
   private LoadProfile findTargetLoadProfile()
   {
       List<LoadProfile> profiles = getTestcaseSelection().getRepository().getProfileList();
       // Starting the iterator at size places it after the last element, so the walk runs backward
       // and the first match found is the last one in the list.
       for (ListIterator<LoadProfile> li = profiles.listIterator(profiles.size()); li.hasPrevious(); )
       {
          LoadProfile lp = li.previous();
          for (Object entry : lp.getEntries())
          {
             LoadProfileEntry lpe = (LoadProfileEntry) entry;
             // Take the last load in the list that contains the current testcase in a line item.
             if (lpe.getITestcase() == getTestcaseSelection().getITestcase()) 
             {
                return lp;
             }
          }
       }
       return null;
   }

   @Override
   public boolean updateSelection(IStructuredSelection selection)
   {
      // Any application state other than idle disables the action.
      if (AppStateMonitor.getInstance().getState() != AppState.IDLE)
      {
         return false;
      }
      // Can only load test using a testcase
      if (getHTTPTestcaseSelection() != null)
      {
         // An HTTP testcase selection qualifies only when valid and not a replay.
         if (isCurrentTestcaseSelectionValid() && 
             ! getHTTPTestcaseSelection().isReplay())
         {
            return true;
         }
         return false;
      }

      // Otherwise valid for a real browser testcase selection
      return isCurrentRealBrowserSelectionValid();
   }
}
