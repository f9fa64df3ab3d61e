/*
 * Opens the report export dialog for a selected load test result, wrapping the result in a
 * LoadtestReport2 first.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.ReportExportDialog;
import com.dalvinia.report.loadtest2.LoadtestReport2;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ExportReportAction extends Action
   {
   private NavigatorSelection _selection;

   public ExportReportAction(NavigatorSelection selection)
      {
      _selection = selection;
      setText(TextFactory.getText("Report..."));
      // Enabled only for exactly one selected result, fixed at construction.
      setEnabled(_selection.getSelectedLoadtestResults().size() == 1);
      }


   public void run()
      {
      // Opens one dialog per selected result, so under the enablement rule exactly one dialog
      // appears.
      for (LoadtestResult result : _selection.getSelectedLoadtestResults())
         {
         ReportExportDialog dlg = new ReportExportDialog(
               PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
               new LoadtestReport2(result));
         dlg.open();
         }
      }
   }
