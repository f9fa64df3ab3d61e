/*
 * Keeps recorded think times but cuts them to a cap held in milliseconds; equality and hashing use
 * only the cap, so two generators with the same cap are equal.
 */
package com.webperfcenter.trainer.model.replay;

import com.dalvinia.util.Duration;
import com.webperfcenter.util.TextFactory;

/** The think time as recorded, but never longer than the cap. */
public class CappedTTG extends ThinkTimeGenerator {

	private static final long serialVersionUID = 1L;

	public CappedTTG(Duration cap) {
		_cap_millis = cap.toMilliSeconds();
	}

	@Override
	public long getThinkTime(long recorded_millis) {
		// Example: with a 5000 ms cap, a recorded 8000 becomes 5000 and 3000 stays 3000.
		return Math.min(recorded_millis, _cap_millis);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof CappedTTG && ((CappedTTG) other)._cap_millis == _cap_millis;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(_cap_millis);
	}

	@Override
	public String toString() {
		// The cap in milliseconds is the text's argument.
		return TextFactory.getText("CappedTTG.name", _cap_millis);
	}

	private final long _cap_millis;
}
