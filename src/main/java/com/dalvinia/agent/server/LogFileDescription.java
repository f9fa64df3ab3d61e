/*
 * Carries across RMI, in serializable form, what identifies one load test log on a server agent:
 * the test id, the metric set id and the file location on the agent, plus the test name. The
 * fields are set only by the constructor.
 */
package com.dalvinia.agent.server;

import java.io.Serializable;
import java.util.UUID;

import com.dalvinia.filing.IFilePath;

/**
 * Describes a load test log kept by a server monitoring agent: the test it belongs to, the metric set
 * the controller assigned to the agent in that test, and where the file lies on the agent.
 */
public class LogFileDescription implements Serializable {

	public LogFileDescription(UUID test_id, String test_name, int controller_metric_set_id, IFilePath remote_file_location) {
		_test_id = test_id;
		_test_name = test_name;
		_controller_metric_set_id = controller_metric_set_id;
		_remote_file_location = remote_file_location;
	}

	public UUID getTestId() {
		return _test_id;
	}

	public String getTestName() {
		return _test_name;
	}

	public int getControllerMetricSetId() {
		return _controller_metric_set_id;
	}

	public IFilePath getRemoteFileLocation() {
		return _remote_file_location;
	}

	/**
	 * Equality ignores the test name: two descriptions are equal when their test id, set id and
	 * file location match. The test id and location are expected to be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LogFileDescription))
			return false;
		LogFileDescription that = (LogFileDescription) o;
		return _test_id.equals(that._test_id) && _controller_metric_set_id == that._controller_metric_set_id
			&& _remote_file_location.equals(that._remote_file_location);
	}

	/**
	 * XORs the same three fields that equals compares, so equal descriptions always hash alike.
	 */
	@Override
	public int hashCode() {
		return _test_id.hashCode() ^ _controller_metric_set_id ^ _remote_file_location.hashCode();
	}

	private static final long serialVersionUID = 1L;

	public final UUID _test_id;
	private final String _test_name;
	private final int _controller_metric_set_id;
	private final IFilePath _remote_file_location;
}
