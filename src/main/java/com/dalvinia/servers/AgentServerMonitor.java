/*
 * Reads a server's metrics from the monitoring agent that runs on it, found through the agent
 * registry at the host, port and proxy given. The agent is looked up on first use and cached. An
 * IO failure during a sample drops the cached agent, so the next call looks it up again. Around a
 * load test the agent is told to start and stop its log, and the definition is then marked for
 * merging.
 */
package com.dalvinia.servers;

import java.io.IOException;
import java.net.Proxy;
import java.rmi.NotBoundException;
import java.util.Map;

import com.dalvinia.agent.AgentRegistry;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;

/**
 * A server read through the monitoring agent that runs on it: the agent's last measurement at each
 * sample period, and the agent's log of each load test, merged into the result afterwards.
 */
class AgentServerMonitor extends ServerMonitor {

	AgentServerMonitor(ServerMonitorConfiguration config, String host, int port, Proxy proxy) {
		super(config);
		_host = host;
		_port = port;
		_proxy = proxy;
	}

	@Override
	Map<String, ? extends Number> measure() throws IOException, NotBoundException {
		try {
			return agent().getLastSample();
		} catch (IOException e) {
			// Only IOException drops the cached agent; a NotBoundException from the lookup leaves
			// the field null anyway.
			_agent = null;
			throw e;
		}
	}

	@Override
	void testStarting(LoadtestResult result, ServerMetricDefinition definition) throws IOException, NotBoundException {
		// Sends the test id, test name, metric set id and sample period of the test's load
		// profile.
		agent().startTestLog(result.getTestId(), result.getName(), definition.getSetId(), result.getLoadProfile().getSamplePeriod());
	}

	@Override
	void testStopping(LoadtestResult result, ServerMetricDefinition definition) throws IOException, NotBoundException {
		agent().stopTestLog(result.getTestId());
		// Set only after stopTestLog returns; if it throws, the definition is not marked.
		definition.setMergePending(true);
	}

	private IServerMonitorAgent agent() throws IOException, NotBoundException {
		// The field is read once, so a concurrent reset to null between check and return cannot
		// make this return null.
		IServerMonitorAgent agent = _agent;
		if (agent == null)
			_agent = agent = (IServerMonitorAgent) AgentRegistry.lookup(_host, _port, _proxy, IServerMonitorAgent.BINDING);
		return agent;
	}

	private final String _host;
	private final int _port;
	private final Proxy _proxy;
	/**
	 * Volatile because measure can clear it while other calls read it; two racing lookups may both
	 * run, and the later one is kept.
	 */
	private volatile IServerMonitorAgent _agent;
}
