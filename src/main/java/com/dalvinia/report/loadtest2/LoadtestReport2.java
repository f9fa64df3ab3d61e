/*
 * Builds the load test report's section tree at construction, and every builder runs while the
 * MetricStorageService modification lock is held. The result's analysis settings decide whether
 * the test and per-entry metric sections exist and how the error list is trimmed. Engines and
 * servers always get a container section with one child per metric set. metricsTable, checklist
 * and errorList produce the HTML and are called only from builders.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklist;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerPerformanceChecklistSettings;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;
import com.webperfcenter.util.DateUtil;
import com.webperfcenter.util.Error;
import com.webperfcenter.util.TextFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The report of a load test result: a summary, the test, profile entry, engine and server metrics,
 * the server checklist and the errors, as the result's analysis settings ask.
 */
public class LoadtestReport2 extends CompoundReport
{
	public static final String KEY = "loadtest2";

	public LoadtestReport2(final LoadtestResult result)
	{
		super(KEY, TextFactory.getText("LoadtestReport2.title", result.getName()));
		// Must be set before the first addSection, because addSection runs each builder at once
		// and the builders reach the result through _result.
		_result = result;
		final LoadtestAnalysisSettings settings = result.getAnalysisSettings();
		ReportSection root = getRootSection();
		synchronized (MetricStorageService.getModificationLock())
		{
			addSection(root, "summary", TextFactory.getText("LoadtestReport2.summary"), new SectionBuilder()
			{
				public String build()
				{
					List<String[]> rows = new ArrayList<String[]>();
					rows.add(new String[] { TextFactory.getText("LoadtestReport2.name"), result.getName() });
					rows.add(new String[] { TextFactory.getText("LoadtestReport2.start"),
						DateFormat.getDateTimeInstance().format(result.getStartTime()) });
					rows.add(new String[] { TextFactory.getText("LoadtestReport2.duration"), DateUtil.toDurationString(result.getDuration(), 3) });
					rows.add(new String[] { TextFactory.getText("LoadtestReport2.max_users"), Integer.toString(result.getMaxUsers()) });
					rows.add(new String[] { TextFactory.getText("LoadtestReport2.samples"), Integer.toString(result.getNumberSamples()) });
					// Counts every error of the result, while the errors section leaves out those
					// an exclusion rule excludes, so the two numbers can differ.
					rows.add(new String[] { TextFactory.getText("LoadtestReport2.errors"), Integer.toString(result.getErrors().size()) });
					rows.add(new String[] { TextFactory.getText("LoadtestReport2.failed_pages"),
						Integer.toString(result.getPageFailureCountAfterExclusions()) });
					return propertyTable(rows) + helpLink("loadtest_report");
				}
			});
			// With analysis by time off, the test metrics and entries sections are not created at
			// all.
			if (settings.isAnalyzeByTimeEnabled())
			{
				final MetricSetDefinition summary = result.getDefinition().getTestSummaryDefinition();
				addSection(root, "test_metrics", TextFactory.getText("LoadtestReport2.test_metrics"), new SectionBuilder()
				{
					public String build()
					{
						return metricsTable(summary, PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
					}
				});
				// Container sections get empty content from EMPTY, and their children carry the
				// tables. Each child id is the prefix plus the set id; for example, "entry." and
				// set id 7 give "entry.7".
				ReportSection entries = addSection(root, "entries", TextFactory.getText("LoadtestReport2.entries"), EMPTY);
				for (final ProfileEntryMetricSetDefinition entry : result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions())
					addSection(entries, "entry." + entry.getSetId(), entry.getName(), new SectionBuilder()
					{
						public String build()
						{
							return metricsTable(entry, PredefinedMetricDefinition.DEFAULT_PROFILE_ENTRY_METRICS);
						}
					});
			}
			ReportSection engines = addSection(root, "engines", TextFactory.getText("LoadtestReport2.engines"), EMPTY);
			for (final EngineMetricSetDefinition engine : result.getDefinition().getEngineDefinition().getEngineList())
				addSection(engines, "engine." + engine.getSetId(), engine.getName(), new SectionBuilder()
				{
					public String build()
					{
						return metricsTable(engine, null);
					}
				});
			ReportSection servers = addSection(root, "servers", TextFactory.getText("LoadtestReport2.servers"), EMPTY);
			for (final ServerMetricDefinition server : result.getDefinition().getServerDefinition().getServerMetricDefinitions())
				addSection(servers, "server." + server.getSetId(), server.getName(), new SectionBuilder()
				{
					public String build()
					{
						return checklist(server) + metricsTable(server, null);
					}
				});
			addSection(root, "errors", TextFactory.getText("LoadtestReport2.errors"), new SectionBuilder()
			{
				public String build()
				{
					return errorList(settings);
				}
			});
		}
	}

	private static final SectionBuilder EMPTY = new SectionBuilder()
	{
		public String build()
		{
			return "";
		}
	};

	private String metricsTable(MetricSetDefinition definition, MetricDefinition[] columns)
	{
		IMetricSet set = _result.getMetricSetMap().getSet(definition.getSetId());
		// A missing set and a set with no samples both give the no-samples paragraph instead of an
		// empty table.
		if (set == null || set.getNumberSamples() == 0)
			return "<p>" + escape(TextFactory.getText("LoadtestReport2.no_samples")) + "</p>";
		// Null columns selects SimpleMetricSetTabularModel; given columns go to
		// CustomMetricSetTabularModel, as they do for the test summary and profile entries.
		if (columns == null)
			return dataTable(new SimpleMetricSetTabularModel(definition, set));
		return dataTable(new CustomMetricSetTabularModel(definition, set, columns));
	}

	/**
	 * The checks of the server checklist that the server's highest sample value exceeded.
	 */
	private String checklist(ServerMetricDefinition server)
	{
		IMetricSet set = _result.getMetricSetMap().getSet(server.getSetId());
		if (set == null)
			return "";
		ServerPerformanceChecklistSettings checks = ServerPerformanceChecklistSettings.getInstance();
		StringBuilder html = new StringBuilder();
		// For each check id, finds its predefined metric and that metric's column in this server's
		// definition, and skips the check when either is missing.
		for (Enumeration<String> ids = checks.enumerateCheckIds(); ids.hasMoreElements();)
		{
			String id = ids.nextElement();
			PredefinedMetricDefinition metric = PredefinedMetricDefinition.find(id);
			// A null metric yields index -1, so metric is non-null past the check below.
			int index = metric == null ? -1 : server.findDefinitionIndex(metric);
			if (index < 0)
				continue;
			// Starts at negative infinity, so a server with no numeric samples for the metric
			// never exceeds a finite check value.
			double max = Double.NEGATIVE_INFINITY;
			for (ISample sample : new ArrayList<ISample>(set.getSampleList()))
				if (sample.getMetric(index) instanceof Number)
					max = Math.max(max, ((Number) sample.getMetric(index)).doubleValue());
			// Only a strictly higher maximum is listed. Example: samples of 40, 85 and 70 against
			// a check value of 80 give a maximum of 85, which is listed; a maximum of exactly 80
			// is not.
			if (max > checks.getCheckValue(id))
				html.append("<li>").append(escape(TextFactory.getText("LoadtestReport2.check_exceeded", ServerPerformanceChecklist.getName(id),
					metric.getRenderer().render(max, com.dalvinia.datamodel.metrics.renderers.PlainContext.INSTANCE), checks.getCheckValue(id))))
					.append("</li>");
		}
		return html.length() == 0 ? "" : "<ul>" + html + "</ul>";
	}

	/**
	 * The errors that no exclusion rule excludes; duplicates hidden and the list limited as the
	 * settings ask.
	 */
	private String errorList(LoadtestAnalysisSettings settings)
	{
		Set<String> shown = new LinkedHashSet<String>();
		List<String> lines = new ArrayList<String>();
		// Iterates over a copy of the error list. Excluded errors are skipped first, then
		// duplicates, and only then is the limit tested, so neither excluded errors nor hidden
		// duplicates count toward it.
		for (Error error : new ArrayList<Error>(_result.getErrors()))
		{
			if (_result.isErrorExcluded(error))
				continue;
			String description = error.getDescription();
			// Descriptions are compared only when duplicates are hidden, and the set keeps the
			// first occurrence of each.
			if (settings.isHideDuplicateErrors() && !shown.add(description))
				continue;
			// Example with hiding on and a limit of 2: errors A, A, B, C give the list A, B, and
			// the loop stops at C. With hiding off, the same errors give A, A.
			if (settings.isLimitDisplayedErrors() && lines.size() >= settings.getLimitErrorDisplay())
				break;
			lines.add(description);
		}
		if (lines.isEmpty())
			return "<p>" + escape(TextFactory.getText("LoadtestReport2.no_errors")) + "</p>";
		StringBuilder html = new StringBuilder("<ol>");
		for (String line : lines)
			html.append("<li>").append(escape(line)).append("</li>");
		return html.append("</ol>").toString();
	}

	private final LoadtestResult _result;
}
