/*
 * Builds a small load test result in memory with one server's samples, then checks that
 * ServerMetricsExporter writes them to CSV both sample by sample and grouped by user level. It
 * also checks that UserLevelAggregateExportStrategy applies only while a server metric definition
 * exists. Each test starts from its own result() call, so one test's changes never reach the
 * other.
 */
package com.dalvinia.report.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.MetricCollectionConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.servers.ServerMonitorType;
import com.webperfcenter.trainer.model.LoadProfile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerMetricsExporterTest
{
	/**
	 * JUnit supplies a fresh directory for each test, so the exported files of the two tests never
	 * collide.
	 */
	@TempDir
	Path _dir;

	/** Two summary samples at 5 then 10 users; the server's CPU is 20% then 60%. */
	private static LoadtestResult result()
	{
		LoadtestResult result = new LoadtestResult(new LoadProfile("Peak"), null, new MetricCollectionConfiguration());
		TestSummaryMetricDefinition summary = result.getDefinition().getTestSummaryDefinition();
		// The name contains a comma, which exported rows must quote. The set id comes from the
		// result's own counter, so it cannot clash with the summary set.
		ServerMetricDefinition server = new ServerMetricDefinition(result.getDefinition().getNextSetID(), "db, primary", ServerMonitorType.CLOUDWATCH);
		server.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		server.addDefinition(PredefinedMetricDefinition.CPU_PCT);
		result.getDefinition().getServerDefinition().getServerMetricDefinitions().add(server);
		// Creates the server's metric set in the result's map; without it, getSet below would have
		// no set to fill.
		result.getMetricSetMap().prepareSets(server);
		IMetricSet summary_set = result.getMetricSetMap().getSet(summary.getSetId());
		IMetricSet server_set = result.getMetricSetMap().getSet(server.getSetId());
		int[] users = { 5, 10 };
		int[] cpu = { 20, 60 };
		for (int i = 0; i < 2; i++)
		{
			Sample sample = new Sample(summary.getNumberDefinitions());
			// Elapsed time is 0 then 10000 ms, so summary and server samples line up by time: 5
			// users with 20% CPU, then 10 users with 60%.
			sample.setMetric(summary.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), 10000L * i);
			sample.setMetric(summary.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), users[i]);
			summary_set.addSample(sample);
			// Server sample indexes follow the addDefinition order above: 0 is elapsed time, 1 is
			// CPU.
			Sample server_sample = new Sample(2);
			server_sample.setMetric(0, 10000L * i);
			server_sample.setMetric(1, cpu[i]);
			server_set.addSample(server_sample);
		}
		return result;
	}

	@Test
	void serverSamplesAreExportedPerSampleOrPerUserLevel() throws Exception
	{
		LoadtestResult result = result();
		// generateFilename turns the space and the slash of the name into underscores and appends
		// the suffix, as the next line checks.
		File series = _dir.resolve(ServerMetricsExporter.generateFilename("Run 1/a")).toFile();
		assertEquals("Run_1_a-server-metrics.csv", series.getName());
		new ServerMetricsExporter(result, new ExportConfiguration(ExportFormat.TIME_SERIES, series, "Run 1", true)).export();
		List<String> lines = Files.readAllLines(series.toPath());
		// Three lines for two samples. The last line is the second sample: elapsed 10000 with CPU
		// 60, and the server name quoted because of its comma.
		assertEquals(3, lines.size());
		assertEquals("\"db, primary\",10000,60", lines.get(2));

		// The strategy applies because result() registered a server definition; the second
		// argument is simply passed as null.
		assertTrue(new UserLevelAggregateExportStrategy().isApplicable(result, null));
		File levels = _dir.resolve("levels.csv").toFile();
		new ServerMetricsExporter(result, new ExportConfiguration(ExportFormat.USER_LEVEL_AGGREGATE, levels, "Run 1", false)).export();
		lines = Files.readAllLines(levels.toPath());
		assertEquals(2, lines.size());
		// The second line is the 10-user level. Its single server sample gives averages of 10000.0
		// ms and 60.0%, written as decimals.
		assertEquals("\"db, primary\",10,10000.0,60.0", lines.get(1));
	}

	@Test
	void aggregateNeedsServers()
	{
		LoadtestResult result = result();
		// Removing the only server definition keeps the summary data, yet the strategy no longer
		// applies.
		result.getDefinition().getServerDefinition().getServerMetricDefinitions().clear();
		assertFalse(new UserLevelAggregateExportStrategy().isApplicable(result, null));
	}
}
