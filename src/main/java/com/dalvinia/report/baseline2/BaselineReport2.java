/*
 * Builds a report with two sections below its root: a bulleted list of the profile's testcase
 * names followed by a help link, and a name/value table with the marker count and the recording
 * bandwidth. Each builder runs inside addSection during construction, so the HTML is fixed then.
 * Changing the profile's settings or the stored defaults afterwards does not update a report
 * already built.
 */
package com.dalvinia.report.baseline2;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.trainer.model.LoadProfileEntry;
import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The baseline report of a load profile that has no test run yet: the profile's testcases and the
 * bandwidth settings the estimate uses.
 */
public class BaselineReport2 extends CompoundReport
{
	public static final String KEY = "baseline2";

	public BaselineReport2(final LoadProfile profile)
	{
		super(KEY, TextFactory.getText("BaselineReport2.title", profile.getName()));
		// the settings saved on the profile (the report's settings dialog), else the stored defaults
		final BaselineAnalysisSettings settings = profile.getAnalysisSettings() != null ? profile.getAnalysisSettings()
			: BaselineAnalysisSettings.getDefaultSettings();
		ReportSection root = getRootSection();
		addSection(root, "profile", TextFactory.getText("BaselineReport2.profile"), new SectionBuilder()
		{
			public String build()
			{
				// A profile without entries gives the empty list "<ul></ul>", still followed by
				// the help link.
				StringBuilder html = new StringBuilder("<ul>");
				for (LoadProfileEntry entry : profile.getEntries())
					html.append("<li>").append(escape(entry.getITestcase().getName())).append("</li>");
				return html.append("</ul>").append(helpLink("baseline_report")).toString();
			}
		});
		addSection(root, "bandwidth", TextFactory.getText("BaselineReport2.bandwidth"), new SectionBuilder()
		{
			public String build()
			{
				List<String[]> rows = new ArrayList<String[]>();
				rows.add(new String[] { TextFactory.getText("BaselineReport2.markers"), Integer.toString(settings.getNumberBandwidthMarkers()) });
				// Never null here, because getRecordingBandwidth turns an unset value into
				// UNLIMITED; its toString becomes the cell text, which propertyTable escapes.
				NetworkSpeedSetting speed = settings.getRecordingBandwidth(profile);
				rows.add(new String[] { TextFactory.getText("BaselineReport2.recording_bandwidth"),
					speed.toString() });
				return propertyTable(rows);
			}
		});
	}
}
