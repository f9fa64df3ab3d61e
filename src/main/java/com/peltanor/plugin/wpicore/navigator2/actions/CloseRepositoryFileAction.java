/*
 * Closes the selected repositories from the navigator, first asking whether to save when any
 * writable repository is selected. As a navigator selection listener, updateSelection keeps the
 * action enabled only while the application is idle and at least one repository is selected. run
 * then shows the prompt, closes each repository and records it as just closed.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class CloseRepositoryFileAction extends NavigatorSelectionListenerAction {

   private final String ID = "com.peltanor.plugin.wpicore.navigator2.actions.CloseRepositoryFileAction";

   public CloseRepositoryFileAction(int size) {
      super(TextFactory.getText("Close_Repository"));

      this.setId(ID);
      this.setActionDefinitionId(ID);
      this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor(size, "close.png"));
   }

   @Override
   public void run()
      {
      NavigatorSelection selection = getNavigatorSelection().getWritableRepositorySelection();

      final int SAVE = 0;
      final int DONT_SAVE = 1;
      // Starts at DONT_SAVE, so with no writable repository selected no dialog appears and every
      // repository closes without saving.
      int result = 1;
      if (selection.size() > 0)
         {
         MessageDialog dialog = new MessageDialog(
               PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
               TextFactory.getText("CloseRepositoryFileAction.confirm.title"), // $NON-NLS-1$
               null,
               TextFactory.getText("CloseRepositoryFileAction.confirm.prompt", selection.summarize(false)), //$NON-NLS-1$
               MessageDialog.QUESTION,
               new String[] {TextFactory.getText("Save"), TextFactory.getText("Dont_Save"), TextFactory.getText("Cancel")}, 0); // $NON-NLS-1$ // $NON-NLS-2$ // $NON-NLS-3$
         result = dialog.open();
         // Button indices follow the label array: 0 is Save, 1 is Don't Save and 2 is Cancel. Any
         // other result, such as Cancel or dismissing the window, returns early and leaves every
         // repository open.
         if (result < SAVE || result > DONT_SAVE)
            return;
         }

      // Loops over the full repository selection, not only the writable subset named in the
      // prompt.
      for (WptRepository repository : getNavigatorSelection().getSelectedRepositories())
         {
         // Save takes effect only for write-enabled repositories. Read-only ones close without
         // saving even when Save was chosen.
         if (result == SAVE && repository.isWriteEnabled())
            RepositoryManager.getInstance().closeWptRepository(repository);
         else
            RepositoryManager.getInstance().closeWithoutSave(repository);
         RecentlyUsedSupport.justClosed(repository.getFilePath());
         }
      }


   @Override
   protected boolean updateSelection(IStructuredSelection selection)
      {
      if (!super.updateSelection(selection))
         return false;

      // Any application state other than IDLE disables the action.
      if (AppStateMonitor.getInstance().getState() != AppState.IDLE)
         return false;

      if (getNavigatorSelection().getSelectedRepositories().size() > 0)
         return true;
      else
         return false;
      }
   }
