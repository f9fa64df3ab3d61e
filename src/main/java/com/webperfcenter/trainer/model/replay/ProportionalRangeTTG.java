/*
 * Scales each recorded think time by a whole percentage drawn uniformly between the two bounds,
 * both included. The bounds may be given in either order, because drawing sorts them first. With
 * distinct paces on, the first call fixes the percentage for this instance and later calls reuse
 * it. The drawn value is transient, so a deserialized copy draws afresh.
 */
package com.webperfcenter.trainer.model.replay;

import java.util.concurrent.ThreadLocalRandom;

import com.webperfcenter.util.TextFactory;

/**
 * A random think time between two percentages of the recorded one (for example 50% to 150%).
 * With distinct paces each virtual user (each copy of the generator) keeps one percentage drawn
 * once; otherwise a percentage is drawn for every think time.
 */
public class ProportionalRangeTTG extends ThinkTimeGenerator {

	private static final long serialVersionUID = 1L;

	public ProportionalRangeTTG(int negative_variation, int positive_variation) {
		_negative = negative_variation;
		_positive = positive_variation;
	}

	@Override
	public long getThinkTime(long recorded_millis) {
		int percent;
		// Once drawn, the pace stays even if the bounds are changed later.
		if (_distinct_paces) {
			if (_pace == null)
				_pace = drawPercent();
			percent = _pace;
		} else
			percent = drawPercent();
		// Example: a recorded 2000 ms at 120 percent gives 2000 * 120 / 100 = 2400 ms; integer
		// division drops any fraction.
		return recorded_millis * percent / 100;
	}

	private int drawPercent() {
		int low = Math.min(_negative, _positive);
		int high = Math.max(_negative, _positive);
		// With bounds 50 and 150 this is 50 + nextInt(101), so 50 to 150 inclusive; equal bounds
		// give nextInt(1), which always yields that one value.
		return low + ThreadLocalRandom.current().nextInt(high - low + 1);
	}

	/** The lowest percentage of the recorded think time. */
	public int getNegativeVariation() {
		return _negative;
	}

	public void setNegativeVariation(int percent) {
		_negative = percent;
	}

	/** The highest percentage of the recorded think time. */
	public int getPositiveVariation() {
		return _positive;
	}

	public void setPositiveVariation(int percent) {
		_positive = percent;
	}

	public boolean isDistinctPaces() {
		return _distinct_paces;
	}

	public void setDistinctPaces(boolean distinct) {
		_distinct_paces = distinct;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ProportionalRangeTTG))
			return false;
		ProportionalRangeTTG range = (ProportionalRangeTTG) other;
		return range._negative == _negative && range._positive == _positive && range._distinct_paces == _distinct_paces;
	}

	@Override
	public int hashCode() {
		return (_negative * 31 + _positive) * 2 + (_distinct_paces ? 1 : 0);
	}

	@Override
	public String toString() {
		return TextFactory.getText(_distinct_paces ? "ProportionalRangeTTG.name_distinct" : "ProportionalRangeTTG.name", _negative, _positive);
	}

	private int _negative;
	private int _positive;
	private boolean _distinct_paces;
	private transient Integer _pace;
}
