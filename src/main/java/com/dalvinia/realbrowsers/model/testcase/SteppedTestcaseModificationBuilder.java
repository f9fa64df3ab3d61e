/*
 * Builds a modification of a step tree without touching it. Each call stores a closure that holds
 * only a StepID, and modify(root) later runs the closures over the root in the order they were
 * recorded. Each closure looks its step up again at that time, so an id that is missing then is
 * skipped silently. Inserts, replacements and deletes find the step's parent by a depth-first
 * search and edit that parent's child list in place. Structure edits pass a copy of a child list
 * to a Modification and set the result back. The builder is itself a Modification<Step>, so a
 * whole batch is committed at once.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepID;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Records changes to the steps of a testcase, found by their ids, and applies them in order as
 * one modification of the root step.
 */
public class SteppedTestcaseModificationBuilder implements Modification<Step> {

	/**
	 * One stored edit, run against the root only when the builder is applied.
	 */
	private interface Change {
		void apply(Step root);
	}

	/** Changes at the place of one step. */
	public class StepLocation {

		/**
		 * Only the id is kept, so the step is found again in whatever root the builder is applied
		 * to.
		 */
		private final StepID _id;

		StepLocation(StepID id) {
			_id = id;
		}

		public StepLocation insertBefore(List<Step> steps) {
			// Copied at call time, so later changes to the caller's list do not alter the recorded
			// insert.
			final List<Step> inserted = new ArrayList<Step>(steps);
			// Offset 0 inserts at the step's own index, which puts the new steps before it.
			_changes.add(root -> insert(root, _id, inserted, 0));
			return this;
		}

		public StepLocation insertAfter(List<Step> steps) {
			final List<Step> inserted = new ArrayList<Step>(steps);
			// Offset 1 inserts after the step. For children [a, b, c] with b at index 1, the steps
			// go in at index 2, giving [a, b, x, c].
			_changes.add(root -> insert(root, _id, inserted, 1));
			return this;
		}

		/** Changes the list of the steps inside this (compound) step. */
		public StepLocation modifyStructure(final Modification<List<Step>> modification) {
			// This takes effect only when the step is a CompoundStep. The modification receives a
			// copy of the children, and its result becomes the new child list.
			_changes.add(root -> {
				Step step = root.find(_id);
				if (step instanceof CompoundStep)
					((CompoundStep) step).setChildSteps(modification.modify(new ArrayList<Step>(step.getChildSteps())));
			});
			return this;
		}
	}

	/**
	 * Applied in order, so each change sees the effects of the ones before it.
	 */
	private final List<Change> _changes = new ArrayList<Change>();

	SteppedTestcaseModificationBuilder() {
	}

	public StepLocation find(Step step) {
		return new StepLocation(step.toStepID());
	}

	/** Replaces each of the steps with what the modification makes of it. */
	public SteppedTestcaseModificationBuilder modify(List<Step> steps, final Modification<Step> modification) {
		// One change is stored per step, each with its own id captured.
		for (Step step : steps) {
			final StepID id = step.toStepID();
			_changes.add(root -> {
				// The root and any absent step have no parent and are left as they are.
				CompoundStep parent = findParent(root, id);
				if (parent == null)
					return;
				List<Step> children = parent.getChildSteps();
				// Every child of that parent carrying the id is replaced, not only the first.
				for (int i = 0; i < children.size(); i++)
					if (children.get(i).toStepID().equals(id))
						children.set(i, modification.modify(children.get(i)));
			});
		}
		return this;
	}

	/** Removes the steps with the ids; the root stays. */
	public SteppedTestcaseModificationBuilder delete(Collection<StepID> ids) {
		final List<StepID> deleted = new ArrayList<StepID>(ids);
		_changes.add(root -> {
			for (StepID id : deleted) {
				CompoundStep parent = findParent(root, id);
				// Ids are handled in list order. A step whose ancestor was removed earlier in the
				// loop is no longer found, and nothing happens for it.
				if (parent != null)
					parent.getChildSteps().removeIf(child -> child.toStepID().equals(id));
			}
		});
		return this;
	}

	/** Changes the list of the steps of the testcase's first level. */
	public SteppedTestcaseModificationBuilder modifyStructure(final Modification<List<Step>> modification) {
		// The root must be a CompoundStep, or the cast fails when the change is applied.
		_changes.add(root -> ((CompoundStep) root).setChildSteps(modification.modify(new ArrayList<Step>(root.getChildSteps()))));
		return this;
	}

	@Override
	public Step modify(Step root) {
		for (Change change : _changes)
			change.apply(root);
		return root;
	}

	/**
	 * Depth-first in child order, returning the parent of the first step with the id. The root and
	 * unknown ids give null. A step that has children is assumed to be a CompoundStep.
	 */
	private static CompoundStep findParent(Step root, StepID id) {
		for (Step child : root.getChildSteps()) {
			if (child.toStepID().equals(id))
				return (CompoundStep) root;
			CompoundStep parent = findParent(child, id);
			if (parent != null)
				return parent;
		}
		return null;
	}

	/**
	 * Only the first child with the id receives the steps. When the step is not found, nothing is
	 * inserted.
	 */
	private static void insert(Step root, StepID id, List<Step> steps, int offset) {
		CompoundStep parent = findParent(root, id);
		if (parent == null)
			return;
		List<Step> children = parent.getChildSteps();
		for (int i = 0; i < children.size(); i++)
			if (children.get(i).toStepID().equals(id)) {
				children.addAll(i + offset, steps);
				return;
			}
	}
}
