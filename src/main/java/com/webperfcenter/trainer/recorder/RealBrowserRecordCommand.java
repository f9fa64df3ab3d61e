/*
 * Builds a named stepped testcase with an empty browser recording, launches the browser under
 * WebDriver, adds the testcase to the repository and hands all three to the real-browser recorder.
 * If starting the recording throws a runtime exception, the testcase is taken back out of the
 * repository and the browser is quit before the exception goes on.
 */
package com.webperfcenter.trainer.recorder;

import com.dalvinia.realbrowsers.model.browsers.WebDriverLauncher;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.recording.BrowserRecording;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.repository.Repository;
import com.webperfcenter.browser.Browser;

import java.io.IOException;

import org.openqa.selenium.WebDriver;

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
	 * Opens the browser under WebDriver at the launch URL and records what the user does there
	 * into a new stepped testcase of the repository, until the recording is stopped.
	 * @throws IOException when the browser can't be started
	 */
	public void execute() throws Exception {
		SteppedTestcase testcase = new SteppedTestcase();
		testcase.setName(_testcase_name);
		testcase.setRecording(new BrowserRecording());
		WebDriver driver = WebDriverLauncher.launch(_browser);
		// The testcase is added only after the launch succeeded, so a browser that fails to start
		// leaves the repository unchanged.
		_repository.addBrowserTestcase(testcase);
		try {
			RealBrowserRecorder.getInstance().startRecording(_repository, testcase, driver, _launch_url);
		}
		catch (RuntimeException e) {
			_repository.removeBrowserTestcase(testcase);
			WebDriverLauncher.quit(driver);
			throw e;
		}
	}

	private final String _testcase_name;
	private final Repository _repository;
	private final Browser _browser;
	private final String _launch_url;
}
