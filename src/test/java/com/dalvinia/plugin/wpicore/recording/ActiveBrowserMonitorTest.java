/*
 * Checks the loop interval of an ActiveBrowserMonitor with no browsers, a no-op change callback
 * and keepLooping forced to true: the interval must be more than 0 and at most 5 seconds.
 */
package com.dalvinia.plugin.wpicore.recording;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.webperfcenter.browser.Browser;

class ActiveBrowserMonitorTest {

	@Test
	void aMonitorThatKeepsLoopingPollsAgainWithinSeconds() {
		ActiveBrowserMonitor monitor = new ActiveBrowserMonitor(Collections.<Browser>emptySet()) {
			public void changed(Set<Browser> active_browsers) {
			}

			// Forces the looping state, which is the state whose interval is checked.
			protected boolean keepLooping() {
				return true;
			}
		};

		// the polling loop waits this many seconds before the next poll
		int interval = monitor.loopIntervalInSeconds();
		assertTrue(interval > 0 && interval <= 5, interval + " s");
	}
}
