package com.dalvinia.realbrowsers.model;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.playback.VirtualUser;

/**
 * The virtual user that replays a stepped testcase in a real browser, and the step it is at.
 * Driving the browser through the steps comes with the browser driver.
 */
public class SteppedBrowserVirtualUser extends VirtualUser {

	private volatile Step _current_step;

	public SteppedBrowserVirtualUser(SteppedTestcase testcase) {
		super(testcase);
	}

	public SteppedTestcase getSteppedTestcase() {
		return (SteppedTestcase) getTestCase();
	}

	/** @return the step the replay is at, or null */
	public Step getCurrentStep() {
		return _current_step;
	}

	/** Makes the step, which must be in the testcase, the one the replay goes on from. */
	public void setCurrentStep(Step step) {
		if (step != null && !getSteppedTestcase().toStep().contains(step))
			throw new IllegalArgumentException("step not in " + getSteppedTestcase().getName());
		_current_step = step;
	}

	@Override
	public String getCurrentStepDescription() {
		Step step = _current_step;
		return step == null ? super.getCurrentStepDescription() : step.getDescription();
	}
}
