package com.webperfcenter.trainer.recorder;

import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;

/**
 * Starts a recording in a real browser, which opens at the given address.
 */
public class RealBrowserRecordCommand {

	public RealBrowserRecordCommand(String testcase_name, Repository repository, Browser browser, String launch_url) {
		_testcase_name = testcase_name;
		_repository = repository;
		_browser = browser;
		_launch_url = launch_url;
	}

	/**
	 * @throws UnsupportedOperationException always: recording in a real browser needs the browser
	 *         integration of the engine, which this build does not hold (left to a later issue).
	 */
	public void execute() throws Exception {
		throw new UnsupportedOperationException("Recording " + _testcase_name + " in " + _browser + " at " + _launch_url
			+ " needs the real browser recording engine, which this build does not hold");
	}

	private final String _testcase_name;
	private final Repository _repository;
	private final Browser _browser;
	private final String _launch_url;
}
