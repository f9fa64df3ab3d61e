/*
 * Moves the active replay's playback position to the single selected step of the testcase being
 * replayed, then schedules a view refresh.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.steps.Step;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * SetCurrentStepAction - Allows the user to set the current playback position of a browser testcase replay,
 * from the graphical UI in Eclipse.
 */
public class SetCurrentStepAction extends SteppedTestcaseSelectionListenerAction {
	
	public SetCurrentStepAction() {
		super(TextFactory.getText("Set_Playback_Position.operation_name"));
	}
	
	/**
	 * @see org.eclipse.ui.actions.SelectionListenerAction#updateSelection(org.eclipse.jface.viewers.IStructuredSelection)
	 */
	@Override
	public boolean updateSelection (IStructuredSelection selection) {
		if (!super.updateSelection(selection)) return false;
		
		// Enabled only when exactly one step is selected, the replayer is not stopped, the very
		// same testcase object (by identity, not equality) is being replayed, and the virtual user
		// is a stepped browser virtual user.
		if (super.getSteppedTestcaseSelection().getSteps().size() == 1) {
			if (Replayer.getInstance().isStopped()) {
				return false;
			}
			
			if (Replayer.getInstance().getTestcase() == super.getSteppedTestcaseSelection().getTestcase()) {
				if (Replayer.getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public void run() {
		// The cast and get(0) depend on updateSelection having checked the virtual user type and
		// the single selected step.
		SteppedBrowserVirtualUser vuser = (SteppedBrowserVirtualUser) Replayer.getInstance().getVirtualUser();
		
		Step step = super.getSteppedTestcaseSelection().getSteps().get(0);
		
		vuser.setCurrentStep(step);
		
		// The refresh is scheduled rather than performed immediately, so views show the new
		// position shortly afterwards.
		RefreshManager.getInstance().refreshSoon();
	}
}
