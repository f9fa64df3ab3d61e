/*
 * Offers a navigator menu action that opens the server metrics export dialog for a single selected
 * load test result. Enablement is computed once in the constructor from the selection passed in,
 * and run() relies on that check having passed.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.plugin.wpicore.dialogs.ServerMetricsExportDialog;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;

public class ServerMetricsExportAction extends Action {
	
	private NavigatorSelection _selection;
	
	public ServerMetricsExportAction(NavigatorSelection selection) {
		_selection = selection;
		setText(TextFactory.getText("Server_Metrics..."));
		
		// enabled if one loadtest result with server metrics is selected
		setEnabled(shouldBeEnabled());
	}
	
	/**
	 * Follows result, then definition, then server definition, then metric list, and returns false
	 * at the first null or empty link. The dialog is only offered when there is at least one
	 * server metric definition to export.
	 */
	private boolean shouldBeEnabled() {
		// valid selection must be:
		//   1) One loadtest result
		//   2) The loadtest definition has one or more server metric definitions
		Set<LoadtestResult> results = _selection.getSelectedLoadtestResults();
		if (results == null || results.size() != 1)
			return false;
		LoadtestResult result = results.iterator().next();
		if (result.getDefinition() == null || result.getDefinition().getServerDefinition() == null) {
			return false;			
		}
		List<ServerMetricDefinition> servers = result.getDefinition().getServerDefinition().getServerMetricDefinitions();
		if (servers == null || servers.isEmpty()) {
			return false;
		}
		
		return true;
	}

	public void run()  {
		// Takes the first selected result without checking again; the constructor's enablement
		// test is what guarantees that exactly one exists.
		LoadtestResult result = _selection.getSelectedLoadtestResults().iterator().next();

		ServerMetricsExportDialog dlg = new ServerMetricsExportDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), result);
		dlg.open();
	}
}
