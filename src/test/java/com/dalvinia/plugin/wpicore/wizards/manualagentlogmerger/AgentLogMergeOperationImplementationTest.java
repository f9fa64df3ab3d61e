/*
 * Tests merging an agent's monitoring log into a load test result as a new server. execute parses
 * the log through AgentLogParser and adds a server definition with its metric set, and undo
 * removes them again. A second test shows that a failing replacement leaves the existing server
 * and its samples untouched. Each test writes its log as text into a temporary folder: key=value
 * header lines, then a tab-separated table whose first row names the metrics.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.webperfcenter.trainer.model.LoadProfile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentLogMergeOperationImplementationTest
{
	@TempDir
	Path _dir;

	@Test
	void anImportedLogBecomesAServerOfTheResultWithTheBasicMetricsAndIsUndone() throws Exception
	{
		File log = _dir.resolve("web1.log").toFile();
		// The second data row leaves MEMORY_PCT empty, so its sample holds null there;
		// DISK_READS_PERSEC is in the log but is dropped without the licence.
		Files.writeString(log.toPath(), "test_id=5f0c6a38-2b4e-4d36-9d7e-0d5c3b1a2f11\ntest_name=Checkout\nset_id=7\n"
			+ "ELAPSED_TIME\tCPU_PCT\tMEMORY_PCT\tDISK_READS_PERSEC\n0\t12.4\t40\t3\n10000\t55\t\t8\n");
		LoadtestResult result = new LoadtestResult(new LoadProfile("Checkout"), null, null);
		// The third argument is the server to replace, none here, and the last flag is passed
		// false; the four-argument form in the next test omits that flag.
		AgentLogMergeOperationImplementation operation = new AgentLogMergeOperationImplementation(new AgentLogParser(log, result), result, null,
			"web1", false);

		assertTrue(operation.execute(null, null).isOK());

		List<ServerMetricDefinition> servers = result.getDefinition().getServerDefinition().getServerMetricDefinitions();
		assertEquals(1, servers.size());
		ServerMetricDefinition server = servers.get(0);
		assertEquals("web1", server.getName());
		// without the advanced monitoring licence, only the licence-independent metrics stay
		assertEquals(List.of(PredefinedMetricDefinition.ELAPSED_TIME, PredefinedMetricDefinition.CPU_PCT, PredefinedMetricDefinition.MEMORY_PCT),
			server.getDefinitionList());
		IMetricSet samples = result.getMetricSetMap().getSet(server.getSetId());
		assertEquals(2, samples.getNumberSamples());
		// Metric indexes follow the kept columns: 0 ELAPSED_TIME, 1 CPU_PCT, 2 MEMORY_PCT. The
		// 12.4 in the first row reads back as 12, and the elapsed 10000 reads back as a long.
		assertEquals(12, samples.getSample(0).getMetric(1));
		assertEquals(10000L, samples.getSample(1).getMetric(0));
		assertEquals(null, samples.getSample(1).getMetric(2));

		assertTrue(operation.undo(null, null).isOK());
		// servers is the same list object fetched before undo, so emptying it shows through that
		// reference.
		assertTrue(servers.isEmpty());
	}

	@Test
	void aReplacementWhoseLogCannotBeReadKeepsTheServerItWouldReplace() throws Exception
	{
		File log = _dir.resolve("web1.log").toFile();
		// This log has only the set_id header line, which is enough for the first merge to
		// succeed.
		Files.writeString(log.toPath(), "set_id=7\nELAPSED_TIME\tCPU_PCT\n0\t12\n10000\t55\n");
		File broken = _dir.resolve("web2.log").toFile();
		Files.writeString(broken.toPath(), "not a log\n");
		LoadtestResult result = new LoadtestResult(new LoadProfile("Checkout"), null, null);
		assertTrue(new AgentLogMergeOperationImplementation(new AgentLogParser(log, result), result, null, "web1").execute(null, null).isOK());
		ServerMetricDefinition server = result.getDefinition().getServerDefinition().getServerMetricDefinitions().get(0);

		// Passing the existing server asks the operation to replace it with web2's log, and the
		// unreadable log makes execute fail.
		assertFalse(new AgentLogMergeOperationImplementation(new AgentLogParser(broken, result), result, server, "web2").execute(null, null).isOK());

		// The server list and its two samples are unchanged, so the failure leaves the earlier
		// merge in place.
		assertEquals(List.of(server), result.getDefinition().getServerDefinition().getServerMetricDefinitions());
		assertEquals(2, result.getMetricSetMap().getSet(server.getSetId()).getNumberSamples());
	}
}
