/*
 * Passes the recorded think time through unchanged. All instances are equal and share one hash
 * code, so equality lookups such as indexOf match any copy, saved or built in.
 */
package com.webperfcenter.trainer.model.replay;

import com.webperfcenter.util.TextFactory;

/** The think time as recorded. */
public class RecordedTTG extends ThinkTimeGenerator {

	private static final long serialVersionUID = 1L;

	@Override
	public long getThinkTime(long recorded_millis) {
		return recorded_millis;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof RecordedTTG;
	}

	@Override
	public int hashCode() {
		return RecordedTTG.class.hashCode();
	}

	@Override
	public String toString() {
		return TextFactory.getText("RecordedTTG.name");
	}
}
