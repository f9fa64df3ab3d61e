/*
 * Tells displayURL whether to build the recording command or a plain launch.
 */
package com.webperfcenter.browser;

/** Why a browser is launched. */
public enum BrowserLaunchContext {
	REAL_BROWSER_RECORDING,
	INDEPENDENT_PROCESS,
	EMBEDDED_CONTROL;
}
