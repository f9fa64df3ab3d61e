/*
 * Builds a compound HTML report for a testcase, or for a replay by reporting on the replay's
 * testcase under a replay title. Both constructors call build, which registers three sections on
 * the root section. Each section's HTML comes from an anonymous SectionBuilder that reads the
 * testcase captured by build. The summary is a property table, the pages section is a table of
 * title and duration per page, and the goals section lists the pages whose duration fails their
 * goal.
 */
package com.dalvinia.report.testcase2;

import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoalFailure;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.TextFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The report of a testcase, or of one of its replays: a summary, the pages with their durations,
 * and the pages that missed their duration goal.
 */
public class TestcaseReport2 extends CompoundReport
{
	public static final String KEY = "testcase";

	public TestcaseReport2(HTTPTestCase testcase)
	{
		super(KEY, TextFactory.getText("TestcaseReport2.title", testcase.getName()));
		build(testcase);
	}

	public TestcaseReport2(HTTPTestCaseReplay replay)
	{
		super(KEY, TextFactory.getText("TestcaseReport2.replay_title", replay.getName()));
		// Only the title refers to the replay; every section shows the data of the replay's
		// testcase.
		build(replay.getTestcase());
	}

	private void build(final HTTPTestCase testcase)
	{
		ReportSection root = getRootSection();
		addSection(root, "summary", TextFactory.getText("TestcaseReport2.summary"), new SectionBuilder()
		{
			public String build()
			{
				List<String[]> rows = new ArrayList<String[]>();
				rows.add(new String[] { TextFactory.getText("TestcaseReport2.name"), testcase.getName() });
				rows.add(new String[] { TextFactory.getText("TestcaseReport2.pages"), Integer.toString(testcase.getNumberPages()) });
				rows.add(new String[] { TextFactory.getText("TestcaseReport2.duration"), DateUtil.toDurationString(testcase.getDuration(), 3) });
				rows.add(new String[] { TextFactory.getText("TestcaseReport2.size"), Long.toString(testcase.getSize()) });
				rows.add(new String[] { TextFactory.getText("TestcaseReport2.replays"), Integer.toString(testcase.getNumberReplays()) });
				return propertyTable(rows) + helpLink("testcase_report");
			}
		});
		addSection(root, "pages", TextFactory.getText("TestcaseReport2.pages"), new SectionBuilder()
		{
			public String build()
			{
				return pageTable(testcase);
			}
		});
		addSection(root, "goals", TextFactory.getText("TestcaseReport2.goals"), new SectionBuilder()
		{
			public String build()
			{
				return goalFailures(testcase);
			}
		});
	}

	/**
	 * A table of the testcase's pages: title and duration.
	 */
	public static String pageTable(HTTPTestCase testcase)
	{
		// The header texts and every cell value pass through escape before they go into the HTML.
		StringBuilder html = new StringBuilder("<table border=\"1\">\n<tr><th>")
			.append(escape(TextFactory.getText("TestcaseReport2.page"))).append("</th><th>")
			.append(escape(TextFactory.getText("TestcaseReport2.duration"))).append("</th></tr>\n");
		// Rows follow page index order; a testcase with no pages yields a table with the header
		// row only.
		for (int i = 0; i < testcase.getNumberPages(); i++)
		{
			WebPage page = testcase.getPage(i);
			html.append("<tr><td>").append(escape(testcase.getTitle(page))).append("</td><td align=\"right\">")
				.append(escape(DateUtil.toDurationString(page.getDuration(), 3))).append("</td></tr>\n");
		}
		return html.append("</table>").toString();
	}

	/**
	 * The pages whose duration exceeds their goal (their own, else the testcase default).
	 */
	private static String goalFailures(HTTPTestCase testcase)
	{
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < testcase.getNumberPages(); i++)
		{
			WebPage page = testcase.getPage(i);
			DurationGoal goal = page.getPerformanceGoal();
			// A page without its own goal falls back to the testcase default; with neither, the
			// page cannot fail and is skipped.
			if (goal == null)
				goal = testcase.getDefaultDurationGoal();
			PerformanceGoalFailure failure = goal == null ? null : goal.check(page.getDuration());
			// A page is listed only when check returned a non-null failure, with its escaped title
			// and the failure description.
			if (failure != null)
				html.append("<li>").append(escape(testcase.getTitle(page))).append(": ").append(escape(failure.getDescription())).append("</li>");
		}
		// An empty builder means no page failed, so one paragraph replaces the list: three pages
		// with one failure give a ul with one li, while zero failures give the goals-met
		// paragraph.
		if (html.length() == 0)
			return "<p>" + escape(TextFactory.getText("TestcaseReport2.goals_met")) + "</p>";
		return "<ul>" + html + "</ul>";
	}
}
