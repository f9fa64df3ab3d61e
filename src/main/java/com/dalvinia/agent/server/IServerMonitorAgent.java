package com.dalvinia.agent.server;

import java.io.IOException;
import java.util.Collection;

/**
 * The monitoring service of a remote server agent.
 */
public interface IServerMonitorAgent {

	/** The load test logs the agent recorded and still holds. */
	Collection<LogFileDescription> getAvailableLogs() throws IOException;
}
