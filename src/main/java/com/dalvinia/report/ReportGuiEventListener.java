/*
 * Receives calls from CompoundReport: dispatchGuiAction hands it actions from report content, and
 * each section that fails to build is reported through reportGenerationError, queued until a
 * listener is set.
 */
package com.dalvinia.report;

import com.dalvinia.report.builder.GuiPassthroughAction;

/**
 * The GUI that shows a report: runs the actions the report passes through, opens help, and is told
 * of errors while the report is generated.
 */
public interface ReportGuiEventListener
{
	ReportDispatchResult handleGuiAction(GuiPassthroughAction action);

	void helpRequested(String help_id);

	/**
	 * @return true when the error was shown to the user
	 */
	boolean reportGenerationError(Report2 report, Throwable error);
}
