/*
 * Runs the merge of a server agent's test log into a LoadtestResult end to end. The result gets a
 * server metric set marked as awaiting a merge. An agent on a loopback port records a log for that
 * test for about 600 ms. MergableLog then reads the log through AgentLogFileSource, writes the
 * samples into the result's set, and clears the pending mark. The agent must no longer offer the
 * log afterwards, and the workspace property points at a temporary folder for the duration of each
 * test.
 */
package com.dalvinia.plugin.wpicore.wizards.agentlogmerger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Collection;

import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorType;
import com.webperfcenter.trainer.model.LoadProfile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.agent.ServerAgentStandIn;

class MergableLogTest
{
	@TempDir
	Path _dir;

	private String _workspace;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		_workspace = System.setProperty("wpicore.workspace", _dir.resolve("workspace").toString());
	}

	@AfterEach
	void restore()
	{
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	@Test
	void theAgentsLogOfATestIsMergedIntoItsResultAndLeavesTheAgent() throws Exception
	{
		LoadtestResult result = new LoadtestResult(new LoadProfile("Checkout"), null, null);
		// The server set takes its id from the result's definition. The same id is later given to
		// the agent's log, so the samples land in this set.
		ServerMetricDefinition server = new ServerMetricDefinition(result.getDefinition().getNextSetID(), "127.0.0.1", ServerMonitorType.WP_BASIC);
		server.addDefinition(PredefinedMetricDefinition.ELAPSED_TIME);
		// Adds elapsed time plus every license-independent counter. MEMORY_PCT, checked below,
		// must be among them for findDefinitionIndex to find it.
		for (PredefinedMetricDefinition metric : PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS)
			server.addDefinition(metric);
		result.getDefinition().getServerDefinition().getServerMetricDefinitions().add(server);
		// The sets are prepared only after the server definition has been added to the result, so
		// the map holds a set under the server's id for the samples.
		result.getMetricSetMap().prepareSets(server);
		// This pending mark is what the merge must clear; the end of the test checks that it is
		// false.
		server.setMergePending(true);
		int port;
		// Port 0 makes the system pick a free port, and the socket is closed before the agent
		// binds that port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = socket.getLocalPort();
		}
		try (ServerAgentStandIn agent = ServerAgentStandIn.start(InetAddress.getLoopbackAddress(), port, _dir.resolve("agent").toFile()))
		{
			// Starts a log on the agent for this result's test id, name and server set id.
			// stopTestLog uses the same test id to end it.
			agent.startTestLog(result.getTestId(), result.getName(), server.getSetId(), 100);
			// Lets the log run long enough for at least the two samples asserted below.
			Thread.sleep(600);
			agent.stopTestLog(result.getTestId());
			RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), null);
			Collection<LogFileDescription> logs = ServerMonitorAgent.getMonitorAgent(config).getAvailableLogs();
			// Exactly one log must be offered, the one just recorded.
			assertEquals(1, logs.size());
			// _sources and _results are filled directly, with the agent's single log as the source
			// and this result as the only target.
			MergableLog log = new MergableLog(new SourceSet());
			log._sources.add(new AgentLogFileSource(config, logs.iterator().next()));
			log._results.add(new ResultsSelection(result, null, null));

			log.merge(new NullProgressMonitor());

			IMetricSet samples = result.getMetricSetMap().getSet(server.getSetId());
			// At least two samples shows that more than one line was merged; if not, the sample
			// list becomes the failure message.
			assertTrue(samples.getNumberSamples() >= 2, samples.getSampleList().toString());
			// The memory percentage of the last sample must come back as an Integer.
			assertTrue(samples.getLastSample().getMetric(server.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT)) instanceof Integer);
			assertFalse(server.hasMergePending());
			// The merge removes the log from the agent, so the log is not offered a second time.
			assertTrue(ServerMonitorAgent.getMonitorAgent(config).getAvailableLogs().isEmpty());
		}
	}
}
