package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the sections of a report, keeping a back/forward history. Contributed through the
 * reportViewer extension point.
 */
public interface ReportViewer
{
	Control createControl(Composite parent);

	void addNavigationListener(ReportNavigationListener listener);

	void navigateTo(CompoundReport report, ReportSection section);

	void goBack();

	void goForward();

	boolean isBackEnabled();

	boolean isForwardEnabled();

	void stopNavigation();
}
