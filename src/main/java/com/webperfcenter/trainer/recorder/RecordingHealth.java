/*
 * Collects the flags observed during a recording in an enum set that callers add to directly;
 * recordingWasHealthy reads only the traffic and TLS-failure flags.
 */
package com.webperfcenter.trainer.recorder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * What was observed during a recording that tells whether the browser really went through the
 * recorder.
 */
public class RecordingHealth {

	public enum Flags {
		/** At least one transaction was recorded. */
		ANY_TRAFFIC_RECORDED,
		/** The browser asked for the page that checks the proxy settings. */
		BROWSER_REQUESTED_PROXY_CHECK_PAGE,
		/** The browser asked for a resource the proxy check page links to, i.e. it rendered the page. */
		BROWSER_REQUESTED_RESOURCE_LINKED_FROM_PROXY_CHECK_PAGE,
		/** A server refused the TLS connection for lack of server name indication. */
		SNI_FAILURE_DETECTED
	}

	/** The flags raised so far; callers add to it as they observe the recording. */
	public Set<Flags> getHealthFlags() {
		return _flags;
	}

	/** A recording was healthy when traffic was recorded and no TLS failure stopped it. */
	public boolean recordingWasHealthy() {
		// Flags ANY_TRAFFIC_RECORDED and SNI_FAILURE_DETECTED together give false; the proxy-check
		// flags don't count either way.
		return _flags.contains(Flags.ANY_TRAFFIC_RECORDED) && !_flags.contains(Flags.SNI_FAILURE_DETECTED);
	}

	/**
	 * Synchronized because flags are added from other threads while the set is read.
	 */
	private final Set<Flags> _flags = Collections.synchronizedSet(EnumSet.noneOf(Flags.class));
}
