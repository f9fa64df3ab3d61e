/*
 * Stands for a step through its testcase and StepID rather than holding the step object. Each call
 * looks the step up anew, so after commits rebuild the tree the facade reaches the current step of
 * that id. Children are built the same way. Equality compares the testcase by identity plus the
 * id, and hashCode uses the id alone, which stays consistent with equals.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;
import java.util.List;

/**
 * A step as shown in the testcase's tree: it stands for the step of its id in the testcase as it
 * is now, so it stays equal to itself across commits.
 */
public class BrowserStepFacade implements ToStep {

	private final SteppedTestcase _testcase;
	private final StepID _id;

	BrowserStepFacade(SteppedTestcase testcase, StepID id) {
		_testcase = testcase;
		_id = id;
	}

	@Override
	public Step toStep() {
		return _testcase.getStep(_id);
	}

	public List<BrowserStepFacade> getChildSteps() {
		List<BrowserStepFacade> children = new ArrayList<BrowserStepFacade>();
		Step step = toStep();
		// A lookup giving null yields an empty child list instead of failing.
		if (step != null)
			for (Step child : step.getChildSteps())
				children.add(new BrowserStepFacade(_testcase, child.toStepID()));
		return children;
	}

	@Override
	public boolean equals(Object other) {
		// The testcase is compared by reference, so equal ids in two testcases give unequal
		// facades.
		return other instanceof BrowserStepFacade && ((BrowserStepFacade) other)._testcase == _testcase && ((BrowserStepFacade) other)._id.equals(_id);
	}

	@Override
	public int hashCode() {
		return _id.hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(toStep());
	}
}
