/*
 * Holds a browser's download address, fixed at construction; it may be null.
 */
package com.webperfcenter.browser;

/** A kind of browser the user may install, and where to get it. */
public class BrowserPrototype {

	private final String _download_url;

	public BrowserPrototype(String download_url) {
		_download_url = download_url;
	}

	/** @return where the browser can be downloaded, or null */
	public String getDownloadURL() {
		return _download_url;
	}
}
