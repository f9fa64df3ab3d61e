package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.ReportSection;

/**
 * Implemented by the panel and section chooser to track viewer navigation.
 */
public interface ReportNavigationListener
{
    /**
     * Called when the report navigation changes
     */
    void navigationChanged(ReportSection section);
}
