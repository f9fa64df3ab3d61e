/*
 * Declares the remote calls for a server agent's live readings and for its per-test logs. The
 * controller starts and stops a log around a test, then lists the logs the agent still holds so it
 * can fetch and merge them. Every method is a remote call and can fail with IOException.
 */
package com.dalvinia.agent.server;

import java.io.IOException;
import java.rmi.Remote;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * The monitoring service of a remote server agent, served over Java RMI under {@link #BINDING} in
 * the RMI registry at the agent's address and port. The agent measures its machine at its own
 * sample period; during a load test it also keeps a log of the samples, which the controller
 * merges into the result afterwards.
 */
public interface IServerMonitorAgent extends Remote {

	/**
	 * The registry name of this service; ServerMonitorAgent looks the service up under it.
	 */
	String BINDING = "monitor";

	/** The load test logs the agent recorded and still holds. */
	Collection<LogFileDescription> getAvailableLogs() throws IOException;

	/** The values of the agent's last measurement, by metric id; empty before the first. */
	Map<String, Number> getLastSample() throws IOException;

	/**
	 * Starts the log of a load test: the agent measures at the test's sample period and writes each
	 * sample to the log, which it describes under the test id, its name and the metric set id the
	 * controller gave the agent in the test.
	 */
	void startTestLog(UUID test_id, String test_name, int controller_metric_set_id, long sample_period) throws IOException;

	/** Closes the log of the test; the agent keeps the file until the controller deletes it. */
	void stopTestLog(UUID test_id) throws IOException;
}
