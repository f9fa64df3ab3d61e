package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.SelectionListenerAction;

/**
 * SteppedTestcaseSelectionListenerAction - A convenience superclass for Eclipse Style Java actions.
 * Ensures that the wrapped structured selection is convertable to a {@link BrowserTestcaseSelection}
 * containing a {@link SteppedTestcase} object, and provides a {@link #getSteppedTestcaseSelection()}
 * that is properly cast.
 *  
 */
public class SteppedTestcaseSelectionListenerAction extends
        SelectionListenerAction {
	
	protected SteppedTestcaseSelectionListenerAction(String label) {
		super(label);
	}
	
	@Override
	protected boolean updateSelection (IStructuredSelection selection) {
		// The superclass check runs first, then the selection must be a BrowserTestcaseSelection
		// holding a SteppedTestcase; subclasses get this check by calling super.updateSelection.
		if (!super.updateSelection(selection)) {
			return false;
		}
		else if (selection instanceof BrowserTestcaseSelection && ((BrowserTestcaseSelection) selection).getTestcase() instanceof SteppedTestcase) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * getSteppedTestcaseSelection - Ensured, as a precondition of {@link #updateSelection(IStructuredSelection)},
	 * that a {@link BrowserTestcaseSelection} object is present as the underlying {@link IStructuredSelection}
	 * to this {@link SelectionListenerAction}.
	 * 
	 * @return
	 */
	protected final BrowserTestcaseSelection getSteppedTestcaseSelection () {
		// Both a selection of another type and a non-stepped testcase end in a ClassCastException.
		BrowserTestcaseSelection result = (BrowserTestcaseSelection) getStructuredSelection();
		
		if (!(result.getTestcase() instanceof SteppedTestcase)) {
			throw new ClassCastException("Not a BrowserTestcaseSelection<SteppedTestcase>");
		}
		
		return result;
	}
}
