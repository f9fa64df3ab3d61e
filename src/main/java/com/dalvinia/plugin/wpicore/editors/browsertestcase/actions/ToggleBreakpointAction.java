package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.util.modification_listeners.Modification;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * ToggleBreakpointAction - Allows the user to set/clear a breakpoint during browser testcase
 * replay, from the graphical UI in Eclipse.
 * 
 *  
 */
public class ToggleBreakpointAction extends SteppedTestcaseSelectionListenerAction {
	
	public ToggleBreakpointAction() {
		super(TextFactory.getText("Toggle_Breakpoint.operation_name"));
	}
	
	/**
	 * @see org.eclipse.ui.actions.SelectionListenerAction#updateSelection(org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public boolean updateSelection (IStructuredSelection selection) {
		// This calls super.updateSelection, so the SteppedTestcase check happens here as well as in
		// run(), where getSteppedTestcaseSelection throws if it fails.
		if (selection instanceof BrowserTestcaseSelection) {
			if (selection.size() >= 1) {
				return super.updateSelection(selection);
			}
		}
		
		return false;
	}
	
	/**
	 * @see org.eclipse.jface.action.Action#getImageDescriptor()
	 */
	@Override
	public ImageDescriptor getImageDescriptor () {
	    return WPImageCache.getInstance().getImageDescriptor(16, "replay-pause.png");
    }
	
	@Override
	public void run() {
		ModifyStepsOperation.doNow(ModifyStepsOperation.modifySteps(
			TextFactory.getText("Toggle_Breakpoint.operation_name"),
			super.getSteppedTestcaseSelection(),
			new Modification<Step>() {

				@Override
                public Step modify (Step old_value)
                {
					// Each selected step is flipped on its own, so a mixed selection stays mixed
					// with every flag inverted; the copy is returned and the old step is left
					// unchanged.
					Step new_step = old_value.copy();
					
					new_step.setBreakpoint(!old_value.isBreakpoint());
					
                    return new_step;
                }
			}));
	}
}
