/*
 * Pairs a completion mode with its condition in fields set once, and can itself fill a condition
 * slot. Since the constructor is private, instances come only from none() or from the CONDITION
 * selector.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

/**
 * When a step counts as finished: at once, or when a condition holds. Being itself a condition
 * (the one that always holds), it is offered among the conditions.
 */
public class StepCompletionModel implements Condition {

	private static final long serialVersionUID = 1L;

	public static final Selector<StepCompletionModel, Condition> CONDITION = new Selector<StepCompletionModel, Condition>() {
		@Override
		public Condition get(StepCompletionModel model) {
			// Gives null for a model made by none().
			return model._condition;
		}

		@Override
		public StepCompletionModel set(StepCompletionModel model, Condition condition) {
			// Always gives mode CONDITION, whatever the model had before, so setting a condition
			// on a none() model switches its mode.
			return new StepCompletionModel(StepCompletionMode.CONDITION, condition);
		}
	};

	private final StepCompletionMode _mode;
	private final Condition _condition;

	private StepCompletionModel(StepCompletionMode mode, Condition condition) {
		_mode = mode;
		_condition = condition;
	}

	public static StepCompletionModel none() {
		return new StepCompletionModel(StepCompletionMode.NONE, null);
	}

	public StepCompletionMode getMode() {
		return _mode;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		// A none() model has no condition, so it adds nothing.
		if (_condition != null)
			_condition.getDatasources(sources);
	}
}
