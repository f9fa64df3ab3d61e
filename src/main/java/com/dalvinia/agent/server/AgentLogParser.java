package com.dalvinia.agent.server;

import java.io.File;
import java.io.IOException;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;

/**
 * Reads the samples of a server monitoring agent's log into a load test result.
 * The log is written by the agent in its own format, which this build does not hold: parse,
 * createDefinition and mergeManualTestResults throw UnsupportedOperationException (left to the
 * issue that adds the server monitoring agent).
 */
public class AgentLogParser {

	public AgentLogParser(File log, LoadtestResult result) {
		_log = log;
		_result = result;
	}

	/** Merges the log into the samples the result already holds for this agent. */
	public void parse() throws IOException {
		throw unsupported();
	}

	/** Creates the server definition under which a manually imported log is stored. */
	public void createDefinition(String name, int set_id) {
		throw unsupported();
	}

	public void mergeManualTestResults() throws IOException {
		throw unsupported();
	}

	/** The server definition the log was read into, or null before it is read. */
	public ServerMetricDefinition getDefinition() {
		return _definition;
	}

	private UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("Reading the server agent log " + _log + " into " + _result.getName()
			+ " needs the agent's log format, which this build does not hold");
	}

	private final File _log;
	private final LoadtestResult _result;
	private ServerMetricDefinition _definition;
}
