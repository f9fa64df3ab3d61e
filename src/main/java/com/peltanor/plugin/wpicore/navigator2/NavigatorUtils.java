/*
 * Static helpers shared by the navigator: a short text summary of a selection, one undo context
 * for navigator operations, a listener that reacts to repositories opening or failing to open, and
 * a way to clear that undo history. The undo context lives in a single static field.
 * getNavigatorViewUndoContext syncs its history limit with the configured navigator undo depth
 * each time it is fetched. clearUndoHistory goes through that getter, so the limit is applied
 * before the history is disposed.
 */
package com.peltanor.plugin.wpicore.navigator2;

import com.webperfcenter.trainer.model.SystemProperties;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.actions.RecentlyUsedSupport;
import com.dalvinia.plugin.wpicore.dialogs.NavigatorDialog;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.UndoContext;
import org.eclipse.ui.PlatformUI;

public class NavigatorUtils
{
   public static final String NAVIGATOR_SOURCE_ID = "NavigatorView2";


   /**
    * Builds a label for a selection. Zero items give the localized "Nothing", and one item gives
    * that resource's name, quoted if asked. Larger selections give a count phrase for a single
    * kind when every resource is of that kind; for example, three datasets give n_datasets with 3.
    * Mixed selections fall back to n_items.
    */
   public static String summarizeCollection(NavigatorSelection selection,
         boolean put_quotes_on_singular_selection)
      {
      int selection_size = selection.getResources().size();
      if (selection_size == 0)
         return TextFactory.getText("Nothing");   // $NON-NLS-1$

      if (selection_size == 1)
         {
         String result = selection.getResources().iterator().next().getName();
         if (put_quotes_on_singular_selection)
            return "\"" + result + "\"";   // $NON-NLS-1$ // $NON-NLS-2$
         else
            return result;
         }

      // Each check compares the size of one typed subset with the whole selection, and the checks
      // run in order, so the first match wins. If a selection fits more than one kind, such as
      // both HTTP testcases and testcases, the earlier text is used.
      if (selection_size == selection.getSelectedRepositories().size())
         return TextFactory.getText("NavigatorUtils.n_repositories", selection_size);   // $NON-NLS-1$

      if (selection_size == selection.getSelectedHttpTestcases().size())
         return TextFactory.getText("NavigatorUtils.n_http_testcases", selection_size);   // $NON-NLS-1$

      if (selection_size == selection.getSelectedBrowserTestcases().size())
         return TextFactory.getText("NavigatorUtils.n_browser_testcases", selection_size);   // $NON-NLS-1$

      if (selection_size == selection.getSelectedTestcases().size())
         return TextFactory.getText("NavigatorUtils.n_testcases", selection_size);   // $NON-NLS-1$

      if (selection_size == selection.getSelectedDatasets().size())
         return TextFactory.getText("NavigatorUtils.n_datasets", selection_size);   // $NON-NLS-1$

      if (selection_size == selection.getSelectedLoadProfiles().size())
         return TextFactory.getText("NavigatorUtils.n_load_profiles", selection_size);   // $NON-NLS-1$

      if (selection_size == selection.getSelectedLoadtestResults().size())
         return TextFactory.getText("NavigatorUtils.n_loadtest_results", selection_size);   // $NON-NLS-1$

      return TextFactory.getText("NavigatorUtils.n_items", selection_size);   // $NON-NLS-1$
      }


   /** A single undo context shared by the Navigator.  Its history limit is kept
    *  in line with the configured navigator undo depth.
    */
   private static final IUndoContext NAVIGATOR_VIEW_UNDO_CONTEXT = new UndoContext();
   public static IUndoContext getNavigatorViewUndoContext()
      {
      // The history is touched only when its limit differs from the setting, so a changed undo
      // depth takes effect the next time the context is fetched.
      if (PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().getLimit(NAVIGATOR_VIEW_UNDO_CONTEXT)
            != SystemProperties.getInstance().getNavigatorUndoDepth())
         PlatformUI.getWorkbench().getOperationSupport().getOperationHistory().setLimit(NAVIGATOR_VIEW_UNDO_CONTEXT,
               SystemProperties.getInstance().getNavigatorUndoDepth());
      return NAVIGATOR_VIEW_UNDO_CONTEXT;
      }


   /** Listener that records opened repositories as recently used and reports failed opens */
   public static OpenRepositoryListener getOpenRepositoryListener()
      {
      // Each call returns a new anonymous listener.
      return new OpenRepositoryListener()
         {
         @Override
         public void repositoryOpened(Repository repository)
            {
            // Adds the opened repository's file path to the recently used list.
            RecentlyUsedSupport.justOpened(repository.getFilePath());
            }

         @Override
         public void repositoryOpenFailed(final String name, final int reason)
            {
            // Show the failure dialog on the UI thread
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
               {
               @Override
               public void run()
                  {
                  NavigatorDialog dlg = new NavigatorDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), name, reason);
                  dlg.open();
                  // Once dlg.open() returns, the recently used list is replaced with the
                  // repository manager's current file paths.
                  RecentlyUsedSupport.getCurrentlyUsedInstance().setList(RepositoryManager.getInstance().getRepositoryFilePaths());
                  }
               });
            }
         };
      }

   /**
    * Clears both the undo and the redo history of the navigator context. Fetching the context
    * through the getter first re-applies the configured undo depth.
    */
   public static void clearUndoHistory()
      {
      PlatformUI.getWorkbench().getOperationSupport().getOperationHistory()
         .dispose(getNavigatorViewUndoContext(), true, true, false);
      }
   }
