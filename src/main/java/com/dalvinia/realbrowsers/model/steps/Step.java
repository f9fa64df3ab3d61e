/*
 * Defines what every step has: an id, an optional user description, a breakpoint flag, the last
 * measured duration and the recorded event it came from. getAllIds, contains and find walk this
 * step and all its descendants through Steps.getAllDescendants and compare steps by id, so a
 * duplicate of a step counts as the same step. duplicate copies by a serialization round trip and
 * keeps every id. copy builds on it, then gives each step in the copy a fresh id.
 */
package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.actions.Action;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * One step of a stepped testcase: a single action, or a group of steps. Each step has an id that
 * stays with it through edits; a {@link #copy()} is a new step with new ids.
 */
public abstract class Step implements ToStep, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Field initializers don't run when a step is deserialized. A duplicate therefore keeps the id
	 * that was written, while a step built with new gets a fresh one.
	 */
	private StepID _id = new StepID();
	private String _custom_description;
	private boolean _breakpoint;
	/**
	 * Null means no replay time is known: either the step was never measured or touch cleared the
	 * time.
	 */
	private Long _duration;
	private Integer _recorded_event_id;

	@Override
	public Step toStep() {
		return this;
	}

	public StepID toStepID() {
		return _id;
	}

	/** @return the action of a single-action step, null for a group */
	public Action getAction() {
		return null;
	}

	/** @return the steps inside this one, in order (none for a single-action step) */
	public List<Step> getChildSteps() {
		return Collections.emptyList();
	}

	public String getCustomDescription() {
		return _custom_description;
	}

	public void setCustomDescription(String description) {
		_custom_description = description;
	}

	/** @return the description the user gave the step, else the description of its action */
	public String getDescription() {
		if (_custom_description != null)
			return _custom_description;
		// A group with no custom description falls back to its class name, for example
		// CompoundStep.
		return getAction() != null ? getAction().toString() : getClass().getSimpleName();
	}

	public boolean isBreakpoint() {
		return _breakpoint;
	}

	public void setBreakpoint(boolean breakpoint) {
		_breakpoint = breakpoint;
	}

	/** @return the milliseconds the step took in the last replay, or null */
	public Long getDuration() {
		return _duration;
	}

	public void setDuration(long milliseconds) {
		_duration = Long.valueOf(milliseconds);
	}

	/** The step was changed: the duration measured before no longer applies. */
	public void touch() {
		_duration = null;
	}

	/** @return the id of the recorded browser event the step came from, or null */
	public Integer getRecordedEventId() {
		return _recorded_event_id;
	}

	public void setRecordedEventId(Integer id) {
		_recorded_event_id = id;
	}

	/** @return the ids of this step and of all steps inside it */
	public Set<StepID> getAllIds() {
		// The LinkedHashSet keeps tree order, each parent before its children.
		Set<StepID> ids = new LinkedHashSet<StepID>();
		for (Step step : Steps.getAllDescendants(this))
			ids.add(step.toStepID());
		return ids;
	}

	/** Whether the step is this one or inside it. */
	public boolean contains(ToStep step) {
		// Matches by id, so a duplicate of a step inside this one counts as contained even though
		// it is a different object.
		return getAllIds().contains(step.toStep().toStepID());
	}

	/** @return the step with the id, this one or inside it, or null */
	public Step find(StepID id) {
		// Walks in preorder and returns the first match, or null when no step here has the id.
		for (Step step : Steps.getAllDescendants(this))
			if (step.toStepID().equals(id))
				return step;
		return null;
	}

	/** @return a new step, with new ids, holding the same as this one */
	public Step copy() {
		Step copy = duplicate();
		// Renewing every id in the copy lets it go into the same tree as the original without two
		// steps sharing an id.
		for (Step step : Steps.getAllDescendants(copy))
			step._id = new StepID();
		return copy;
	}

	/** @return a separate step with the same content and the same ids */
	public Step duplicate() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				// Everything reachable from the step, actions included, must be serializable;
				// otherwise the IOException is rethrown as an IllegalStateException.
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (Step) in.readObject();
			}
		}
		catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("step can't be copied", e);
		}
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
