/*
 * Logs each status report and, when it carries a status value of any kind, marks the Chrome setup
 * complete.
 */
package com.dalvinia.realbrowsers;

import java.util.Map;

import org.openqa.selenium.json.Json;

import com.webperfcenter.browser.Chrome;
import com.webperfcenter.util.Debug;

/**
 * Handles the recording status the browser extension reports (a JSON object with "status" and
 * "version"): an extension that reports in is set up, so the setup need not be repeated.
 */
public class RecordingStatusHandler implements RealBrowserIntegration.MessageListener {

	@Override
	public void messageReceived(String message) {
		Map<String, Object> status = new Json().toType(message, Json.MAP_TYPE);
		Debug.log.out("RecordingStatusHandler - the browser extension reports " + status);
		// Any non-null status counts; the flag is only ever set to true here, never cleared.
		if (status.get("status") != null)
			Chrome.SETUP_COMPLETE = true;
	}
}
