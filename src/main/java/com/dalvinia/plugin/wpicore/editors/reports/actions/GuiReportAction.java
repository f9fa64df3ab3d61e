/*
 * Base type for report actions that run against a report editor panel. createAction picks a
 * concrete subclass from a passthrough action's command string. It returns GuiHelpAction for
 * "help" and null for any other command.
 */
package com.dalvinia.plugin.wpicore.editors.reports.actions;

import com.dalvinia.plugin.wpicore.editors.reports.ReportEditorPanel;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.builder.GuiPassthroughAction;
import com.dalvinia.report.builder.ReportAction;

public abstract class GuiReportAction extends ReportAction {

	protected GuiReportAction() {
		// intentionally blank
	}

	public static GuiReportAction createAction(GuiPassthroughAction action) {
		if (action.getCommand().equals(GuiHelpAction.COMMAND)) {
			return new GuiHelpAction(action.getParam());
		}
		return null;
	}

	public abstract ReportDispatchResult execute(ReportEditorPanel editor);
}
