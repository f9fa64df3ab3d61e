package com.dalvinia.realbrowsers;

/** Handles the recording status the browser extension reports. Recording through the extension comes with the browser driver. */
public class RecordingStatusHandler implements RealBrowserIntegration.MessageListener {

	@Override
	public void messageReceived(String message) {
		throw new UnsupportedOperationException("Following the recording status of the browser extension needs the browser driver, which this build doesn't have");
	}
}
