package com.webperfcenter.trainer.recorder;

import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.repository.Repository;

/**
 * Starts an HTTP recording into a new testcase of a repository, at the given network speed.
 */
public class RecordCommand {

	public RecordCommand(String testcase_name, Repository repository, NetworkSpeedSetting network_speed) {
		_testcase_name = testcase_name;
		_repository = repository;
		_network_speed = network_speed;
	}

	public void execute() {
		Recorder.getInstance().startRecording(_testcase_name, _repository, _network_speed);
	}

	private final String _testcase_name;
	private final Repository _repository;
	private final NetworkSpeedSetting _network_speed;
}
