/*
 * Exports one selected dataset to a file the user picks, writing it through the CSV statistics
 * exporter. The selection is fixed at construction. The action is enabled only when the selection
 * holds exactly one resource and that resource is a dataset, which run relies on when it takes the
 * first dataset.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetExportProvider;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.CsvStatsExporter;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class ExportDatasetAction extends Action
   {
   private NavigatorSelection _selection;

   public ExportDatasetAction(NavigatorSelection selection)
      {
      _selection = selection;
      setText(TextFactory.getText("Dataset..."));
      setEnabled(selection.getResources().size() == 1
            && selection.getSelectedDatasets().size() == 1);

      }


   public void run()
      {
      // Takes the only selected dataset, which the enablement check guarantees.
      DataSet selected_dataset = _selection.getSelectedDatasets().iterator().next();
      FileDialog saveDialog = new FileDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), SWT.SAVE);
      saveDialog.setText(TextFactory.getText("NavigatorView.export.title"));
      // The first filter shown is CSV, with all files as the alternative.
      String[] filterExtensions = { "*.csv", "*.*" };     //$NON-NLS-1$ //$NON-NLS-2$
      saveDialog.setFilterExtensions(filterExtensions);
      String selectedFile = saveDialog.open();
      // A null path means the dialog was cancelled, and an empty path is skipped as well, so
      // nothing is exported in either case.
      if (selectedFile != null && !selectedFile.equals("")) //$NON-NLS-1$
         {
         File file = new File(selectedFile);

         CsvStatsExporter exporter = new CsvStatsExporter(new DatasetExportProvider(selected_dataset));
         // An export failure is logged and shown to the user; the "export to" line is logged only on success.
         try
            {
            exporter.export(file);
            Debug.log.out("NavigatorView.handleExport() - export to: " + file.getPath()); //$NON-NLS-1$
            }
         catch (IOException e)
            {
            Debug.log.out("While exporting a dataset",e);    //$NON-NLS-1$
            // The error dialog is parented to the file dialog's parent, the modal shell it opened
            // on, and shows the exception's text.
            MessageDialog.openError(saveDialog.getParent(), TextFactory.getText("NavigatorView.export.title"), e.toString());
            }
         }
      }
   }
