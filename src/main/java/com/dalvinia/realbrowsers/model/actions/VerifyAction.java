/*
 * A verification action holding one Condition, editable through the CONDITION selector. The
 * datasources it reports are exactly those the current condition reports, so replacing the
 * condition changes them.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.conditions.Condition;
import com.dalvinia.realbrowsers.model.conditions.ElementConditionDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.modification_listeners.Selector;

import java.util.Collection;

/** Check that a condition holds in the page; the step fails when it doesn't. */
public class VerifyAction extends Action {

	private static final long serialVersionUID = 1L;

	public static final Selector<Step, Condition> CONDITION = selector(VerifyAction.class, VerifyAction::getCondition, VerifyAction::setCondition);

	/**
	 * New actions start from the ElementConditionDescriptor.EXISTS prototype, matched with a null
	 * argument.
	 */
	private Condition _condition = ElementConditionDescriptor.EXISTS.matchPrototype(null);

	public Condition getCondition() {
		return _condition;
	}

	public void setCondition(Condition condition) {
		_condition = condition;
	}

	@Override
	public void getDatasources(Collection<? super DataSource<RealBrowser>> sources) {
		// Super adds nothing, so only the condition is asked.
		_condition.getDatasources(sources);
	}
}
