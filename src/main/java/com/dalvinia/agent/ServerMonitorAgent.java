/*
 * Finds an agent's monitoring service by passing the configuration's host, port and proxy to
 * AgentRegistry.lookup under the monitor binding, then casts the stub it gets back.
 */
package com.dalvinia.agent;

import java.io.IOException;
import java.rmi.NotBoundException;

import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;

/**
 * Access to the monitoring service of a remote server agent.
 */
public class ServerMonitorAgent {

	private ServerMonitorAgent() {
	}

	/** Connects to the agent named by the configuration's address, through its proxy if it has one. */
	public static IServerMonitorAgent getMonitorAgent(RemoteAgentServerMonitorConfiguration config) throws IOException, NotBoundException {
		// The host comes from getHost, and only the port is taken from the address.
		return (IServerMonitorAgent) AgentRegistry.lookup(config.getHost(), config.getAddress().getPort(), config.getProxy(),
			IServerMonitorAgent.BINDING);
	}
}
