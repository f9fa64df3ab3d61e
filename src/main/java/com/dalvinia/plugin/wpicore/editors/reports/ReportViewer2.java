package com.dalvinia.plugin.wpicore.editors.reports;

/** A report viewer that can also print and save the shown section. */
public interface ReportViewer2 extends ReportViewer
{
	void printReport();

	void saveReport();
}
