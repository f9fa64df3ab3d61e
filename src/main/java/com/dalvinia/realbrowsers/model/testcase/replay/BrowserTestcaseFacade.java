/*
 * Adapts a SteppedTestcase for the tree view. Its top-level children come from a BrowserStepFacade
 * on the testcase's own id. find maps any ToStep to a facade by looking up the step's id in this
 * testcase, and drops steps that are not there. getCurrentlyReplayingStep asks the Replayer
 * singleton for its virtual user. It answers only when that user is a SteppedBrowserVirtualUser
 * replaying this very testcase and standing on a step.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.steps.ToSteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A stepped testcase as shown in its tree, with the step its replay is at. */
public class BrowserTestcaseFacade implements ToSteppedTestcase {

	private final SteppedTestcase _testcase;

	public BrowserTestcaseFacade(SteppedTestcase testcase) {
		_testcase = testcase;
	}

	@Override
	public SteppedTestcase toSteppedTestcase() {
		return _testcase;
	}

	@Override
	public Step toStep() {
		return _testcase.toStep();
	}

	public List<BrowserStepFacade> getChildSteps() {
		return new BrowserStepFacade(_testcase, _testcase.toStepID()).getChildSteps();
	}

	/** @return the facade of the step, or null when the step isn't in the testcase */
	public BrowserStepFacade find(ToStep step) {
		Step own = step.toStep();
		// The lookup goes by id, so a step object from elsewhere with the same id resolves to this
		// testcase's step. A null step gives null.
		Step found = own == null ? null : _testcase.getStep(own.toStepID());
		return found == null ? null : new BrowserStepFacade(_testcase, found.toStepID());
	}

	public List<BrowserStepFacade> find(Collection<? extends ToStep> steps) {
		List<BrowserStepFacade> result = new ArrayList<BrowserStepFacade>();
		// Keeps the input order and skips steps not in the testcase; an empty input gives an empty
		// list.
		for (ToStep step : steps) {
			BrowserStepFacade found = find(step);
			if (found != null)
				result.add(found);
		}
		return result;
	}

	/** @return the step the replay of this testcase is at, or null when it isn't replaying */
	public ToStep getCurrentlyReplayingStep() {
		Object vuser = Replayer.getInstance().getVirtualUser();
		if (!(vuser instanceof SteppedBrowserVirtualUser))
			return null;
		SteppedBrowserVirtualUser stepped = (SteppedBrowserVirtualUser) vuser;
		// Compared by reference: the replay of another testcase object, even an equal one, gives
		// null.
		if (stepped.getSteppedTestcase() != _testcase || stepped.getCurrentStep() == null)
			return null;
		return find(stepped.getCurrentStep());
	}
}
