package com.webperfcenter.browser;

import com.dalvinia.net.http.server.proxy.UrlIntercept;

/**
 * The pages the recorder answers while a browser launched for a recording starts up. They come
 * with the browser driver, which launches browsers for recordings.
 */
public class BrowserLaunchIntercept {

	private static final String NO_DRIVER = " needs the browser driver, which this build doesn't have";

	private BrowserLaunchIntercept() {
	}

	public static UrlIntercept getBrowserSplashIntercept() {
		throw new UnsupportedOperationException("The splash page of a browser launched for a recording" + NO_DRIVER);
	}

	public static UrlIntercept getBrowserSecureSplashIntercept() {
		throw new UnsupportedOperationException("The secure splash page of a browser launched for a recording" + NO_DRIVER);
	}

	public static UrlIntercept getBrowserRenderTestIntercept() {
		throw new UnsupportedOperationException("The render test page of a browser launched for a recording" + NO_DRIVER);
	}

	public static String getVersionForInterceptResponses() {
		throw new UnsupportedOperationException("The answers to a browser launched for a recording" + NO_DRIVER);
	}
}
