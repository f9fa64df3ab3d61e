/*
 * A menu action that opens the repository cleanup wizard for the selected repository, using the
 * shell supplied at construction.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.plugin.wpicore.wizards.cleanup.CleanupWizardLauncher;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.SameShellProvider;
import org.eclipse.swt.widgets.Shell;

/** Launch the cleanup for the repository */
public class CleanupRepositoryAction extends Action
   {
   private Shell _shell;
   private NavigatorSelection _selection;

   public CleanupRepositoryAction(Shell shell, NavigatorSelection selection)
      {
      _shell = shell;
      _selection = selection;

      setText(TextFactory.getText("Cleanup_Repository")); // $NON-NLS-1$
      setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("16x16/cleanup.png"));
      // Enablement is computed once, from the selection captured here, so it does not follow later
      // selection changes. The action is enabled only for exactly one selected repository.
      setEnabled(_selection.getSelectedRepositories().size() == 1);
      }


   @Override
   public void run()
      {
      // Each selected repository is cast to WptRepository and gets its own wizard. Under the
      // enablement rule this is a single wizard.
      for (Repository repository : _selection.getSelectedRepositories())
         CleanupWizardLauncher.launchWizard((WptRepository)repository, null, new SameShellProvider(_shell));
      }
   }
