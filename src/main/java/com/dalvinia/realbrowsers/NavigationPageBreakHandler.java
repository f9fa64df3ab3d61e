package com.dalvinia.realbrowsers;

/** Handles the navigations in the browser, which start new pages. Recording through the extension comes with the browser driver. */
public class NavigationPageBreakHandler implements RealBrowserIntegration.MessageListener {

	@Override
	public void messageReceived(String message) {
		throw new UnsupportedOperationException("Splitting the recording into pages at the browser's navigations needs the browser driver, which this build doesn't have");
	}
}
