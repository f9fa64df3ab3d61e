/*
 * A report whose content is a tree of ReportSection under a root, with a default section to show
 * first. setSectionsVisible reports whether anything changed. saveState and restoreState write and
 * read the report's state through a PropertyMap.
 */
package com.dalvinia.report;

import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.util.PropertyMap;

import java.util.ArrayList;

/**
 * A report: a tree of sections under a root, shown by a report viewer. Its GUI event listener
 * handles the help links and generation errors of the report.
 */
public interface Report2
{
	String getReportKey();

	ReportSection getRootSection();

	ReportSection getDefaultSection();

	void setGuiEventListener(ReportGuiEventListener listener);

	/**
	 * Shows the given sections and hides the others; returns whether any section changed.
	 */
	boolean setSectionsVisible(ArrayList<Object> visible_sections);

	void saveState(PropertyMap state);

	void restoreState(PropertyMap state);
}
