/*
 * Launches the manual merge wizard for server monitor logs on a selected load test result. The
 * action is enabled only when the navigator selection holds exactly one load test result and
 * exactly one repository, and the selection is write-enabled.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorUtils;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger.ManualMergeWizard;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class ImportServerMonitorLogsAction extends NavigatorSelectionListenerAction
   {
   public ImportServerMonitorLogsAction()
      {
      super(TextFactory.getText("Server_Monitor_Logs..."));
      }


   @Override
   protected boolean updateSelection(IStructuredSelection selection)
      {
      if (!super.updateSelection(selection))
         return false;

      // Enabled only if one repository is selected, one result and that repository is writable
      if (getNavigatorSelection().getSelectedLoadtestResults().size() == 1
            && getNavigatorSelection().getSelectedRepositories().size() == 1
            && getNavigatorSelection().selectionIsWriteEnabled())
         return true;
      else
         return false;
      }

   public void run()
      {
      // Launches one wizard per selected result, which the enablement rule limits to one.
      for (LoadtestResult result : getNavigatorSelection().getSelectedLoadtestResults())
         {
         // Passes the workbench operation history and the shared navigator undo context, so any
         // operations the wizard records there fall under the navigator's undo history and depth
         // limit.
         ManualMergeWizard.launchWizard(
               PlatformUI.getWorkbench().getModalDialogShellProvider(),
               result,
               PlatformUI.getWorkbench().getOperationSupport().getOperationHistory(),
               NavigatorUtils.getNavigatorViewUndoContext());
         }
      }
   }
