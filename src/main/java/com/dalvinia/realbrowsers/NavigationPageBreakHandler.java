/*
 * Parses each transaction message as JSON and, for navigations only, tells the recorder to start a
 * new page at the URL.
 */
package com.dalvinia.realbrowsers;

import java.util.Map;

import org.openqa.selenium.json.Json;

import com.webperfcenter.trainer.recorder.Recorder;

/**
 * Handles the navigations in the browser, which start new pages: a transaction message the
 * extension marks as a top-level navigation ("navigation": true) breaks the recording's pages at
 * its URL.
 */
public class NavigationPageBreakHandler implements RealBrowserIntegration.MessageListener {

	@Override
	public void messageReceived(String message) {
		Map<String, Object> txn = new Json().toType(message, Json.MAP_TYPE);
		Object url = txn.get("url");
		// Acts only while getRecording() is true; a navigation flag given as the string "true"
		// rather than JSON true is ignored.
		if (url != null && Boolean.TRUE.equals(txn.get("navigation")) && Recorder.getInstance().getRecording())
			Recorder.getInstance().breakPageAt(url.toString());
	}
}
