/*
 * Holds a comparison, the two datasources whose texts it compares, and an inverted flag that
 * negates the result. The sides are replaced only through the LEFT_HAND_SIDE and RIGHT_HAND_SIDE
 * selectors, which build a new condition through with and keep the comparison and the inversion.
 * Only the inverted flag is changed in place. holds takes the two texts already read, so reading
 * the datasources is left to the caller.
 */
package com.dalvinia.realbrowsers.model.conditions.comparison;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

/** Two texts, given by datasources, compared; inverted, the condition holds when they don't match. */
public class ComparisonCondition implements Condition {

	private static final long serialVersionUID = 1L;

	/**
	 * Replacing the left side keeps the right side, the comparison and the inversion, and returns
	 * a new condition.
	 */
	public static final Selector<ComparisonCondition, DataSource<RealBrowser>> LEFT_HAND_SIDE = new Selector<ComparisonCondition, DataSource<RealBrowser>>() {
		@Override
		public DataSource<RealBrowser> get(ComparisonCondition condition) {
			return condition.getLHS();
		}

		@Override
		public ComparisonCondition set(ComparisonCondition condition, DataSource<RealBrowser> source) {
			return condition.with(source, condition.getRHS());
		}
	};

	public static final Selector<ComparisonCondition, DataSource<RealBrowser>> RIGHT_HAND_SIDE = new Selector<ComparisonCondition, DataSource<RealBrowser>>() {
		@Override
		public DataSource<RealBrowser> get(ComparisonCondition condition) {
			return condition.getRHS();
		}

		@Override
		public ComparisonCondition set(ComparisonCondition condition, DataSource<RealBrowser> source) {
			return condition.with(condition.getLHS(), source);
		}
	};

	private final BinaryComparison _comparison;
	private final DataSource<RealBrowser> _lhs, _rhs;
	/**
	 * Not final: setInverted changes it in place, unlike the sides and the comparison.
	 */
	private boolean _inverted;

	public ComparisonCondition(BinaryComparison comparison, DataSource<RealBrowser> lhs, DataSource<RealBrowser> rhs) {
		_comparison = comparison;
		_lhs = lhs;
		_rhs = rhs;
	}

	private ComparisonCondition with(DataSource<RealBrowser> lhs, DataSource<RealBrowser> rhs) {
		ComparisonCondition changed = new ComparisonCondition(_comparison, lhs, rhs);
		// Copied by hand because the constructor has no inverted parameter; without this line,
		// editing a side would drop the negation.
		changed._inverted = _inverted;
		return changed;
	}

	public BinaryComparison getComparison() {
		return _comparison;
	}

	public DataSource<RealBrowser> getLHS() {
		return _lhs;
	}

	public DataSource<RealBrowser> getRHS() {
		return _rhs;
	}

	public boolean isInverted() {
		return _inverted;
	}

	public void setInverted(boolean inverted) {
		_inverted = inverted;
	}

	/** Whether the condition holds for the two texts the datasources gave. */
	public boolean holds(String left, String right) {
		// Works as an exclusive or. EQUAL on a and a compares true, so the result is true when not
		// inverted and false when inverted.
		return _comparison.compare(left, right) != _inverted;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		// The left side is added before the right, so a list receives them in that order.
		sources.add(_lhs);
		sources.add(_rhs);
	}
}
