/*
 * Imports data into a repository through the dataset import dialog, either as a new dataset or
 * into an existing one. Enablement follows the navigator selection: exactly one writable
 * repository and no more than one dataset. When a dataset is selected, its name and stored import
 * configuration prefill the dialog.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetImportConfiguration;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.dataset.DatasetImportDialog;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

public class ImportDatasetAction extends NavigatorSelectionListenerAction
   {
   public ImportDatasetAction()
      {
      super(TextFactory.getText("Dataset..."));
      }


   @Override
   protected boolean updateSelection(IStructuredSelection selection)
      {
      if (!super.updateSelection(selection))
         return false;

      // Enabled if one writable repository and at most one dataset are selected
      if (getNavigatorSelection().getSelectedRepositories().size() == 1
            && getNavigatorSelection().getSelectedDatasets().size() <= 1
            && getNavigatorSelection().selectionIsWriteEnabled())
         return true;
      else
         return false;
      }


   public void run()
      {
      // Takes the single repository that enablement guarantees.
      Repository repository = getNavigatorSelection().getSelectedRepositories().iterator().next();

      String dataset_name = null;
      DatasetImportConfiguration config = null;
      // With no dataset selected, the dialog opens with a null name and a null configuration.
      if (getNavigatorSelection().getSelectedDatasets().size() == 1)
         {
         DataSet dataset = getNavigatorSelection().getSelectedDatasets().iterator().next();
         config = dataset.getImportConfig();
         dataset_name = dataset.getName();
         }

      DatasetImportDialog dialog = new DatasetImportDialog(
            PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), repository, dataset_name, config);
      int rc = dialog.open();
      // Cancel ends the action with nothing changed.
      if (rc == Window.CANCEL)
         return;

      // A null dataset from the dialog means there is nothing to import.
      if (dialog.getDataset() == null)
         return;  // Don't have anything to do
      else if (dialog.getImportConfig()._new_set)
         {
         // Have a new dataset to create
         repository.addDataset(dialog.getDataset());
         }
      else
         {
         // Have an already-created dataset to import into
         DataSet original_set = repository.getDataset(dialog.getImportConfig()._name);
         // Calls the existing dataset's importData with the dataset the dialog produced.
         original_set.importData(dialog.getDataset());
         }
      }
   }
