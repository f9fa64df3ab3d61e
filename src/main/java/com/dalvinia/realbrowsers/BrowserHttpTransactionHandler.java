package com.dalvinia.realbrowsers;

/** Handles the HTTP transactions the browser extension recorded. Recording through the extension comes with the browser driver. */
public class BrowserHttpTransactionHandler implements RealBrowserIntegration.MessageListener {

	@Override
	public void messageReceived(String message) {
		throw new UnsupportedOperationException("Adding the transactions the browser extension recorded to the testcase needs the browser driver, which this build doesn't have");
	}
}
