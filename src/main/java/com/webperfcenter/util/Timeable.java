package com.webperfcenter.util;

import java.util.concurrent.TimeUnit;

/**
 * Something whose duration is measured while it runs, or predicted from a baseline.
 */
public interface Timeable {
	/**
	 * @return whether it is running now.
	 */
	boolean isActive();

	/**
	 * @return whether the duration shown is a prediction from the baseline.
	 */
	boolean durationIsPredicted();

	/**
	 * @return the duration of the baseline, in the unit.
	 */
	long getBaselineDuration(TimeUnit unit);
}
