/*
 * Wraps edits to a stepped browser testcase as undoable workbench operations. Static factories
 * build a modification against a selection's testcase: a description edit, a step replacement, a
 * bulk modify, a delete, or a copy or move of steps. doNow runs the operation through the
 * workbench operation history. execute snapshots the whole testcase as a step before and after
 * committing the modification, so undo and redo just commit one of those two snapshots back. After
 * running, an operation may be folded into the previous history entry when both touch the same
 * selected step ids within half a second.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.plugin.wpicore.workbench.operation.UndoContextFactory;
import com.dalvinia.realbrowsers.model.steps.CompoundStep;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.Steps;
import com.dalvinia.realbrowsers.model.steps.ToStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseModificationBuilder;
import com.dalvinia.util.Utils;
import com.dalvinia.util.modification_listeners.Modification;
import com.dalvinia.util.modification_listeners.Modifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.ui.PlatformUI;

/**
 * 
 * ModifyStepsOperation - Undoable edit operations, for applying to stepped testcase
 * objects. 
 *  
 */
public class ModifyStepsOperation extends AbstractOperation implements IUndoableOperation {
	
	/**
	 * Upper bound on the gap between two operations' execution timestamps for them to merge; edits
	 * 300 ms apart merge into one undo entry, while edits 600 ms apart stay separate.
	 */
	private static final long MAX_MERGE_DELTA_T_MILLISECONDS = 500L;
	
	/**
	 * Private, so instances come only from the static factories and from merge; the selection is
	 * kept both to reach the testcase and to compare selected step ids when merging.
	 */
	private ModifyStepsOperation (
			BrowserTestcaseSelection testcase,
			Modification<Step> event,
			Set<Step> steps_to_select,
			String label) {
		super(label);
		
		// Registers one undo context, derived from the testcase and its repository;
		// collapseStepModifications relies on that single context to find this operation's
		// neighbour in the history.
		super.addContext(UndoContextFactory.createTestcaseContext(testcase.getTestcase(), testcase.getRepository()));
		
		_modification = event;
		
		_testcase = testcase;
		
		_steps_to_select = steps_to_select;
	}
	
	@Override
	public IStatus execute (
			IProgressMonitor monitor,
			IAdaptable info) throws ExecutionException {
		// The snapshots taken around the commit are what undo and redo replay, so they must
		// bracket the modification exactly; the modification itself is applied only here.
		_previous_value = _testcase.getTestcase().toStep();
		
		_testcase.getTestcase().commit(_modification);
		
		_next_value = _testcase.getTestcase().toStep();
		
		// Execution time, not construction time, is what collapseStepModifications compares
		// between operations.
		_timestamp = System.currentTimeMillis();
		
		// Among the factories, only moveSteps passes a non-empty set, so the other edits never
		// draw attention to steps.
		if (_steps_to_select.size() > 0) {
			_testcase.getTestcase().bringUserAttentionToSteps(_steps_to_select);
		}
		
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus redo (IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Redo replaces the testcase contents with the after-snapshot instead of rerunning the
		// modification, and it does not draw attention to steps again.
		_testcase.getTestcase().commit(Modifications.constant(_next_value));
		
		return Status.OK_STATUS;
	}
	
	@Override
	public IStatus undo (IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Restores the before-snapshot captured by execute; for a merged operation, that is the
		// state before the first of the merged edits.
		_testcase.getTestcase().commit(Modifications.constant(_previous_value));
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Each selected step is changed in place and the same step object is returned, its description
	 * being the result of applying new_description to the old description.
	 */
	public static ModifyStepsOperation modifyCustomDescription (BrowserTestcaseSelection selection, final Modification<String> new_description) {
		return modifySteps(
		    "Edit Description",
			selection,
			new Modification<Step>() {

				@Override
				public Step modify (Step old_value)
				{
					if (!Utils.equal(new_description, old_value.getCustomDescription()))
					{
						old_value.setCustomDescription(new_description.modify(old_value.getCustomDescription()));
					}
					
					return old_value;
				}
			});
	}
	
	/**
	 * Accepts zero or one selected step and throws with more, since every selected step would
	 * otherwise be replaced by the same new_step instance.
	 */
	public static ModifyStepsOperation replaceStep (BrowserTestcaseSelection selection, final Step new_step) {
		if (selection.getSteps().size() > 1) {
			throw new IllegalArgumentException();
		}
		
		return modifySteps (
		    "Change Step",
			selection,
			new Modification<Step>() {

				@Override
				public Step modify (Step old_value)
				{
					return new_step;
				}
			});
	}
	
	/**
	 * Builds a modification against the selection's testcase that applies event to every selected
	 * step, and passes that builder as the operation's modification with nothing to highlight
	 * afterwards.
	 */
	public static ModifyStepsOperation modifySteps(String label, BrowserTestcaseSelection selection, Modification<Step> event) {
		SteppedTestcaseModificationBuilder modify = selection.getTestcase().newModificationBuilder();
		
		modify.modify(selection.getSteps(), event);
		
		return new ModifyStepsOperation(
			selection,
			(Modification) modify,
			Collections.<Step>emptySet(),
			label);
	}
	
	/**
	 * Deletes the selection's steps by id; nothing is highlighted afterwards, since the steps are
	 * gone.
	 */
	public static ModifyStepsOperation deleteSteps(String label, BrowserTestcaseSelection selection) {
		SteppedTestcaseModificationBuilder modify = selection.getTestcase().newModificationBuilder();
		
		modify.delete(selection.getStepIds());
		
		return new ModifyStepsOperation(
			selection,
			(Modification) modify,
			Collections.<Step>emptySet(),
			label);
	}
	
	/**
	 * Copies the source steps and inserts the copies relative to the single destination step, or
	 * at the testcase root if the destination selects no step.
	 */
	public static ModifyStepsOperation moveSteps (
	    String label,
		BrowserTestcaseSelection source,
		BrowserTestcaseSelection destination,
		int dnd_location,
		boolean delete_original) {
		List<Step> steps_to_drop = new ArrayList<Step>();
		
		for (ToStep step : source.getSteps()) {
			// The copies keep the dropped steps distinct from the source steps, which may be
			// deleted below; the copies are also what gets highlighted after execution.
			steps_to_drop.add(step.toStep().copy());
		}
		
		Step insert_at;
		
		// An empty destination selection makes the testcase root itself the target, and two or
		// more targets are rejected.
		switch (destination.getSteps().size()) {
		case 0:
			insert_at = destination.getTestcase().toStep();
			break;
		case 1:
			insert_at = destination.getSteps().get(0);
			break;
		default:
			throw new IllegalArgumentException("This operation only works on a single-element selection.");
		}
			
		// Example: pasting into an empty selection makes insert_at the root, so any requested
		// location becomes LOCATION_ON and the steps are appended to the root's children.
		if (destination.getTestcase().toStep().toStepID().equals(insert_at.toStepID())) {
			// Ensures that we can insert "inside" a step if there is nothing "outside" it.
			dnd_location = ViewerDropAdapter.LOCATION_ON;
		}
		
		// A drop onto a step that is not compound becomes an insertion after that step.
		if (!(insert_at instanceof CompoundStep) && dnd_location == ViewerDropAdapter.LOCATION_ON) {
			dnd_location = ViewerDropAdapter.LOCATION_AFTER;
		}
		
		SteppedTestcaseModificationBuilder modification = destination.getTestcase().newModificationBuilder();
		
		switch (dnd_location) {
		case ViewerDropAdapter.LOCATION_BEFORE:
			modification.find(insert_at).insertBefore(steps_to_drop);
			break;
		case ViewerDropAdapter.LOCATION_AFTER:
			modification.find(insert_at).insertAfter(steps_to_drop);
			break;
		case ViewerDropAdapter.LOCATION_ON:
			// Dropped onto a compound step: append to its children
			modification.find(insert_at).modifyStructure(
				Modifications.append(Steps.toSteps(steps_to_drop)));
			break;
		case ViewerDropAdapter.LOCATION_NONE:
			// No target step: append at the testcase level
			modification.modifyStructure(Modifications.append(Steps.toSteps(steps_to_drop)));
			break;
		}
		
		// The deletion goes into the same builder as the insertion, so the copy and the removal of
		// the originals commit, undo and redo together.
		if (delete_original) {
			modification.delete(source.getStepIds());
		}
		
		// The operation is registered on the destination's testcase, and the inserted copies are
		// highlighted once it executes.
		return new ModifyStepsOperation(destination, (Modification) modification, new HashSet<Step>(Steps.toSteps(steps_to_drop)), label);
	}
	
	/**
	 * Executes through the workbench operation history with no progress monitor or adaptable info,
	 * then tries to merge with the previous entry; an ExecutionException is logged and not
	 * rethrown.
	 */
	public static void doNow (final ModifyStepsOperation op) {
		try {
			IOperationHistory history = PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
			history.execute(op, null, null);
			op.collapseStepModifications(history);
		}
		catch (ExecutionException ex) {
			Debug.log.out("Failed to perform a stepped browser testcase modification - ", ex);
		}
	}

	/**
	 * collapseStepModifications - Merges this operation with the previous one in the undo
	 * history when both act on the same selection within a short time.
	 */
	private void collapseStepModifications (IOperationHistory history) {
		// If we are involved in more than one undo context, do nothing.
		if (getContexts().length != 1) return;
		
		// The code treats the last entry as the newest; with fewer than two entries there is
		// nothing to merge with.
		IUndoableOperation[] ops = history.getUndoHistory(super.getContexts()[0]);
		if (ops.length < 2) return;
		
		IUndoableOperation last_op_ = ops[ops.length-2];
		IUndoableOperation current_op_ = ops[ops.length-1];
		
		// If this is not the most recent operation, don't try to collapse it.
		if (current_op_ != this) return;
		
		// Only handle the case where both operations share the same single context
		if (last_op_.getContexts().length == 1 && last_op_.hasContext(current_op_.getContexts()[0])) {
			if (current_op_ instanceof ModifyStepsOperation && last_op_ instanceof ModifyStepsOperation) {
				ModifyStepsOperation current_op = (ModifyStepsOperation)current_op_;
				ModifyStepsOperation last_op    = (ModifyStepsOperation)last_op_;
				
				// A negative delta, for instance after the clock is set back, never merges.
				long delta_t = current_op._timestamp-last_op._timestamp;
				
				if (delta_t >= 0 && delta_t <= MAX_MERGE_DELTA_T_MILLISECONDS) {
					// Ensure no selection mismatches.
					{
						// Selections are compared as sets of step ids, so ordering differences do
						// not block a merge, but any added or missing step does.
						Set<Object> ids_a = new HashSet<Object>(last_op._testcase.getStepIds());
						Set<Object> ids_b = new HashSet<Object>(current_op._testcase.getStepIds());
						
						if (!ids_a.equals(ids_b)) {
							return;
						}
					}
					
					// Now, we merge them together.
					ModifyStepsOperation merged = last_op.merge(current_op);
					
					// Removing the older entry and swapping the newer one for the merged operation
					// leaves a single undo entry that covers both edits.
					history.replaceOperation(last_op, new IUndoableOperation[0]);
					history.replaceOperation(current_op, new IUndoableOperation[] {merged});
					
					// The merged operation should now head the undo history.
					assert(history.getUndoHistory(super.getContexts()[0])[0] == merged);
				}
				else {
					return;
				}
			}
		}
		else {
			return;
		}
	}

	/**
	 * The merged operation runs from this operation's before-snapshot to next_op's after-snapshot,
	 * keeps this operation's label, and highlights the union of both step sets. Its timestamp is
	 * its construction time, so a further edit shortly afterwards can merge into it again.
	 */
	private ModifyStepsOperation merge (ModifyStepsOperation next_op) {
		if (!_testcase.getStepIds().equals(next_op._testcase.getStepIds())) {
			throw new IllegalArgumentException("Selections do not match.");
		}
		
		Set<Step> steps_to_select = new HashSet<Step>();
		
		steps_to_select.addAll(_steps_to_select);
		steps_to_select.addAll(next_op._steps_to_select);
		
		ModifyStepsOperation result = new ModifyStepsOperation(
			_testcase,
			Modifications.merge(_modification, next_op._modification),
			steps_to_select,
			super.getLabel());
		
		result._previous_value = _previous_value;
		result._next_value = next_op._next_value;
		
		return result;
	}
	
	/**
	 * Either a modification builder from a factory or the merged modification of two operations;
	 * execute is the only place it is committed.
	 */
	private final Modification<Step> _modification;
	
	private final BrowserTestcaseSelection _testcase;
	
	private final Set<Step> _steps_to_select;
	
	/**
	 * Whole-testcase snapshots that execute sets or merge copies; both are null before either has
	 * happened.
	 */
	private Step _previous_value = null;
	private Step _next_value = null;
	
	/**
	 * execute resets this value; the initial value matters only for merged operations, which are
	 * put into the history without being executed.
	 */
	private long _timestamp = System.currentTimeMillis();
}
