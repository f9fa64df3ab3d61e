package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks if they wish to view the report.  Remembers their choice.
 *
 */
public class ShowLoadtestReportDialog extends RememberChoiceDialog {

	/**
	 * Keeps the result so that a yes answer can open its metrics dashboard.
	 */
	public ShowLoadtestReportDialog(Shell s, LoadtestResult result) {
		super(s, "c.w.p.w.e.l.LoadtestCompleteDialog");
		_result = result;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog#performOkAction()
	 */
	@Override
	protected void performOkAction() {
		// Called for the yes answer.
		LoadtestResultsPanel.openMetricsDashboardFor(_result);
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog#isYesNo()
	 */
	@Override
	protected boolean isYesNo() {
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog#getDefaultMessageType()
	 */
	@Override
	protected int getDefaultMessageType() {
		return 1;
	}

	private LoadtestResult _result;
}
