/*
 * Never waits: every recorded think time becomes 0 ms. All instances are equal and share one hash
 * code, so equality lookups match any copy.
 */
package com.webperfcenter.trainer.model.replay;

import com.webperfcenter.util.TextFactory;

/** No think time at all. */
public class NoTTG extends ThinkTimeGenerator {

	private static final long serialVersionUID = 1L;

	@Override
	public long getThinkTime(long recorded_millis) {
		return 0;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NoTTG;
	}

	@Override
	public int hashCode() {
		return NoTTG.class.hashCode();
	}

	@Override
	public String toString() {
		return TextFactory.getText("NoTTG.name");
	}
}
