/*
 * Supplies the duration estimate used when a load test ends after the entries have run their
 * repeats.
 */
package com.webperfcenter.trainer.model;

import com.dalvinia.util.Duration;

/**
 * The test runs until every entry has run its testcase the maximum number of times. The
 * estimate is the longest entry: its repeats times the recorded testcase duration.
 */
public class RunToCompletionConfiguration extends TestDurationConfiguration {

	private static final long serialVersionUID = 1L;

	@Override
	public Duration getEstimatedDuration(LoadProfile profile) {
		long longest = 0;
		if (profile != null)
			for (LoadProfileEntry entry : profile.getEntries())
				longest = Math.max(longest, entry.getMaximumRepeats() * entry.getTestcaseDuration());
		return Duration.millisecondsToDuration(longest);
	}
}
