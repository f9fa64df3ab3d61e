/*
 * Handles the report "help" command. Each execute adds one report-help use to the session log. It
 * then asks the async updater to show help under the fixed prefix joined to the stored id, and
 * returns a no-op result that carries that id.
 */
package com.dalvinia.plugin.wpicore.editors.reports.actions;

import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.NoopReportResult;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

public class GuiHelpAction extends GuiReportAction {
	private String _help_id;

	public static final String COMMAND = "help";
	public static final String ID_PARAM = "helpid";

	public GuiHelpAction(String help_id) {
		_help_id = help_id;
	}

	@Override
	public ReportDispatchResult execute(ReportEditorPanel editor) {
		UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPORTHELP);
		AsyncUpdater.getInstance().showHelp(
				"com.dalvinia.analyzer.help." + _help_id);
		return new NoopReportResult(_help_id);
	}
}
