/*
 * Builds, at construction, a summary table with one row per replay (name, page count and
 * duration), followed by one section per replay holding its page table from
 * TestcaseReport2.pageTable. The HTML from pageTable is inserted as it is.
 */
package com.dalvinia.report.replays2;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase2.TestcaseReport2;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

/**
 * The report of several replays side by side: one row per replay, then each replay's pages.
 */
public class ReplaysReport2 extends CompoundReport
{
	public static final String KEY = "replays2";

	public ReplaysReport2(final HTTPTestCaseReplay[] replays)
	{
		super(KEY, TextFactory.getText("ReplaysReport2.title"));
		ReportSection root = getRootSection();
		addSection(root, "summary", TextFactory.getText("ReplaysReport2.summary"), new SectionBuilder()
		{
			public String build()
			{
				StringBuilder html = new StringBuilder("<table border=\"1\">\n<tr><th>").append(escape(TextFactory.getText("ReplaysReport2.replay")))
					.append("</th><th>").append(escape(TextFactory.getText("ReplaysReport2.pages"))).append("</th><th>")
					.append(escape(TextFactory.getText("ReplaysReport2.duration"))).append("</th></tr>\n");
				// An empty array gives a table with only the header row and no replay sections.
				for (HTTPTestCaseReplay replay : replays)
					html.append("<tr><td>").append(escape(replay.getName())).append("</td><td align=\"right\">").append(replay.getTestcase().getNumberPages())
						.append("</td><td align=\"right\">").append(escape(DateUtil.toDurationString(replay.getTestcase().getDuration(), 3))).append("</td></tr>\n");
				return html.append("</table>").toString();
			}
		});
		for (int i = 0; i < replays.length; i++)
		{
			// Copied to a final local so the anonymous builder can capture it; the changing loop
			// index cannot be captured.
			final HTTPTestCaseReplay replay = replays[i];
			// Ids use the array position, so replays with the same name still get distinct ids
			// such as "replay.0" and "replay.1", while their titles may repeat.
			addSection(root, "replay." + i, replay.getName(), new SectionBuilder()
			{
				public String build()
				{
					return TestcaseReport2.pageTable(replay.getTestcase());
				}
			});
		}
	}
}
