/*
 * Base of the serializable step actions: each subclass holds its settings and reports the
 * datasources it reads through getDatasources. The static helpers give subclasses a fresh
 * empty-text datasource for field defaults, and build Selector constants that reach from a Step
 * into its action's fields by casting the action to the expected class. toString takes its text
 * from the StepDescriptor kind matched to the exact class.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** What one step does in the browser. */
public abstract class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Adds the datasources the action reads to the collection. */
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
	}

	/** A datasource giving the empty text, the value of a new field. */
	@SuppressWarnings("unchecked")
	static DataSource<RealBrowser> emptySource() {
		// A new source on each call, so no two fields share one.
		return new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), "");
	}

	/**
	 * A selector of one value of the action of a step. Setting changes the step's action and gives
	 * the same step back.
	 */
	static <A extends Action, V> Selector<Step, V> selector(final Class<A> type, final Function<A, V> getter, final BiConsumer<A, V> setter) {
		return new Selector<Step, V>() {
			@Override
			public V get(Step step) {
				// Class.cast throws ClassCastException when the step holds an action of another
				// class; a subclass of the type passes.
				return getter.apply(type.cast(step.getAction()));
			}

			@Override
			public Step set(Step step, V value) {
				// The action is changed in place, so the returned step is the argument itself.
				setter.accept(type.cast(step.getAction()), value);
				return step;
			}
		};
	}

	@Override
	public String toString() {
		return StepDescriptor.getDescriptor(this).getDescription();
	}
}
