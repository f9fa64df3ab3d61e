/*
 * Menu action that opens one selected load test result in the metrics dashboard by handing that
 * result and the selected repository to OpenDashboardAction. Label and enabled state are fixed at
 * construction from the given selection.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.action.Action;

public class OpenDashboardMenuAction extends Action {

  private NavigatorSelection _selection;

  public OpenDashboardMenuAction( NavigatorSelection selection ) {
    _selection = selection;

    // Exactly one result gives a label naming it; zero or several results give the generic label.
    if( _selection.getSelectedLoadtestResults().size() == 1 ) {
      LoadtestResult result =
        _selection.getSelectedLoadtestResults().iterator().next();
      setText( TextFactory.getText( "Open_X_In_Metrics_Dashboard", new Object[] { result.getName() } ) );
    }
    else {
      setText( TextFactory.getText( "Open_In_Metrics_Dashboard" ) );
    }

    setEnabled( _selection.getSelectedLoadtestResults().size() == 1 );
  }

  @Override
  public void run() {
    // The count is checked again here; a repository count other than one, which the constructor
    // never checks, also makes run return silently.
    if( _selection.getSelectedLoadtestResults().size() != 1 ) {
      return;
    }

    if( _selection.getSelectedRepositories().size() != 1 ) {
      return;
    }

    LoadtestResult result =
      _selection.getSelectedLoadtestResults().iterator().next();

    Repository repository =
      _selection.getSelectedRepositories().iterator().next();

    com.dalvinia.plugin.wpicore.navigator2.actions.OpenDashboardAction action =
      new com.dalvinia.plugin.wpicore.navigator2.actions.OpenDashboardAction();
    action.run( result, repository );
  }
}
