/*
 * Opens the statistics export dialog for a selected load test result, passing the result directly.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.StatisticsExportDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ExportReportMetricsAction extends Action
   {
   private NavigatorSelection _selection;

   public ExportReportMetricsAction(NavigatorSelection selection)
      {
      _selection = selection;
      setText(TextFactory.getText("User_Metrics..."));
      // Enabled only when exactly one load test result is selected, checked once at construction.
      setEnabled(_selection.getSelectedLoadtestResults().size() == 1);
      }


   public void run()
      {
      // Opens one dialog per selected result, which under the enablement rule means exactly one.
      for (LoadtestResult result : _selection.getSelectedLoadtestResults())
         {
         StatisticsExportDialog dlg = new StatisticsExportDialog(
               PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(),
               result);
         dlg.open();
            }
      }
   }
