package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.ReportSection;

import java.util.ArrayList;

/**
 * Told by the section chooser when the user picks a section or changes which sections are visible.
 */
public interface ReportSectionChooserListener
{
	void reportSectionChosen(ReportSection section, ArrayList<Object> visible_sections);
}
