/*
 * Holds an ordered list of child steps. The list object never changes, only its contents.
 */
package com.dalvinia.realbrowsers.model.steps;

import java.util.ArrayList;
import java.util.List;

/** A step made of the steps inside it, done in order; the root of a testcase is one. */
public class CompoundStep extends Step {

	private static final long serialVersionUID = 1L;

	private final List<Step> _children = new ArrayList<Step>();

	public CompoundStep() {
	}

	public CompoundStep(List<Step> children) {
		// Copies the given entries, so later changes to the caller's list aren't seen here.
		_children.addAll(children);
	}

	@Override
	public List<Step> getChildSteps() {
		// Returns the live list, so changes made through it change this step.
		return _children;
	}

	public void setChildSteps(List<Step> children) {
		// Copying first lets a caller pass this step's own list back in. Clearing before copying
		// would empty that list and lose every child.
		List<Step> copy = new ArrayList<Step>(children);
		_children.clear();
		_children.addAll(copy);
	}
}
