/*
 * Provides static helpers for walking step trees. They flatten a tree in preorder, find the path
 * to a step, collect ancestors within a testcase and reduce a selection to its top-level steps.
 * search, ancestors and simplify match steps by StepID. Repeats in result lists are removed by
 * equals.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Operations on lists and trees of steps. */
public class Steps {

	private Steps() {
	}

	public static List<Step> toSteps(Collection<? extends ToStep> steps) {
		List<Step> result = new ArrayList<Step>();
		for (ToStep step : steps)
			result.add(step.toStep());
		return result;
	}

	/** @return the step and every step inside it, parents before children */
	public static List<Step> getAllDescendants(Step step) {
		List<Step> result = new ArrayList<Step>();
		addDescendants(step, result);
		return result;
	}

	/** @return the steps given and every step inside them, without repeats */
	public static List<Step> getAllDescendants(List<Step> steps) {
		List<Step> result = new ArrayList<Step>();
		// Repeats are checked with contains on a list, so the cost grows with the square of the
		// step count. Overlapping inputs, such as a group and its child, give each step once.
		for (Step step : steps)
			for (Step descendant : getAllDescendants(step))
				if (!result.contains(descendant))
					result.add(descendant);
		return result;
	}

	private static void addDescendants(Step step, List<Step> result) {
		// Adding the step before recursing gives preorder: root, then A, then A's children, then
		// B.
		result.add(step);
		for (Step child : step.getChildSteps())
			addDescendants(child, result);
	}

	/** @return the path from the root to the step, both included; empty when it isn't there */
	public static List<Step> search(Step root, ToStep step) {
		StepID id = step.toStep().toStepID();
		// Wrapped in an ArrayList because the callers up the recursion insert into it, and the
		// singleton list alone can't grow. For R holding A holding B, search(R, B) returns R, A,
		// B.
		if (root.toStepID().equals(id))
			return new ArrayList<Step>(Collections.singletonList(root));
		for (Step child : root.getChildSteps()) {
			List<Step> path = search(child, step);
			if (!path.isEmpty()) {
				path.add(0, root);
				return path;
			}
		}
		return new ArrayList<Step>();
	}

	/** @return the steps of the testcase that hold one of the steps given, those not included */
	public static List<Step> ancestors(SteppedTestcase testcase, Set<StepID> ids) {
		List<Step> result = new ArrayList<Step>();
		for (StepID id : ids) {
			Step step = testcase.getStep(id);
			if (step == null)
				continue;
			List<Step> path = search(testcase.toStep(), step);
			// Drops the last element, which is the step itself. Math.max keeps the bounds valid
			// for an empty path: a size of 0 gives subList(0, 0).
			for (Step ancestor : path.subList(0, Math.max(0, path.size() - 1)))
				if (!result.contains(ancestor))
					result.add(ancestor);
		}
		return result;
	}

	/** @return the steps given, leaving out those inside another step given */
	public static List<Step> simplify(List<Step> steps) {
		List<Step> result = new ArrayList<Step>();
		for (Step step : steps) {
			boolean inside_another = false;
			// A step isn't tested against itself or against a step with its id, since contains
			// would always be true there. For A and B where A holds B, only A is kept.
			for (Step other : steps)
				if (other != step && !other.toStepID().equals(step.toStepID()) && other.contains(step))
					inside_another = true;
			if (!inside_another && !result.contains(step))
				result.add(step);
		}
		return result;
	}
}
