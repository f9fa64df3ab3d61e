/*
 * Turns each transaction message from the extension into a call that tells the recorder to expect
 * that URL.
 */
package com.dalvinia.realbrowsers;

import java.util.Map;

import org.openqa.selenium.json.Json;

import com.webperfcenter.trainer.recorder.Recorder;

/**
 * Handles the HTTP transactions the browser extension reports (a JSON object with "url" and
 * "method"). The recording proxy records each transaction; the browser's report tells the
 * recorder to expect it, so that a transaction the proxy never sees shows as a stalled recording.
 * A navigation's message is not a transaction: the browser reports its request as it sends it.
 */
public class BrowserHttpTransactionHandler implements RealBrowserIntegration.MessageListener {

	@Override
	public void messageReceived(String message) {
		Map<String, Object> txn = new Json().toType(message, Json.MAP_TYPE);
		Object url = txn.get("url");
		// Messages without a url, and those marked as navigations, are ignored;
		// NavigationPageBreakHandler deals with navigations. Only a JSON true counts as a
		// navigation, so a string "true" is handled as a transaction.
		if (url != null && !Boolean.TRUE.equals(txn.get("navigation")))
			Recorder.getInstance().browserTransactionStarted(url.toString());
	}
}
