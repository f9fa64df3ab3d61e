package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** Toolbar widget listing the sections of a report; follows the viewer's navigation. */
public class ReportSectionChooser extends Composite implements ReportNavigationListener
{
	public ReportSectionChooser(Composite parent)
	{
		super(parent, SWT.NONE);
	}

	public void addReportSectionChooserListener(ReportSectionChooserListener listener)
	{
	}

	public void addSections(CompoundReport report)
	{
	}

	public void select(ReportSection section)
	{
	}

	public ReportSection getSelectedSection()
	{
		return null;
	}

	public void showHelpBubble()
	{
	}

	@Override public void navigationChanged(ReportSection section)
	{
	}
}
