package com.dalvinia.agent;

import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

/**
 * Access to the monitoring service of a remote server agent.
 */
public class ServerMonitorAgent {

	private ServerMonitorAgent() {
	}

	/**
	 * Connects to the agent named by the configuration's address.
	 * @throws UnsupportedOperationException always: the agent's remote protocol is not part of this
	 *         build (left to the issue that adds the server monitoring agent connection).
	 */
	public static IServerMonitorAgent getMonitorAgent(RemoteAgentServerMonitorConfiguration config) {
		throw new UnsupportedOperationException("Connecting to the server monitoring agent at " + config.getAddress()
			+ " needs the agent's remote protocol, which this build does not hold");
	}
}
