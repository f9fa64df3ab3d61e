/*
 * Inserts one new single-action step at the current selection through a ModifyStepsOperation. The
 * new step is a click-element step, or a goto-URL step when nothing is selected.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.actions.ClickElementAction;
import com.dalvinia.realbrowsers.model.actions.GotoUrlAction;
import com.dalvinia.realbrowsers.model.steps.SingleActionStep;
import com.dalvinia.swt.WPImageCache;

import java.util.Collections;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class InsertStepAction extends SteppedTestcaseSelectionListenerAction
{
	public InsertStepAction()
	{
		super(TextFactory.getText("InsertStepAction.tip"));
	}

	public boolean updateSelection(IStructuredSelection selection)
	{
		if (!super.updateSelection(selection))
		{
			return false;
		}

		// Enabled only for a BrowserTestcaseSelection with at most one element, so there is a
		// single insertion point or none.
		if ((selection instanceof BrowserTestcaseSelection && selection.size() <= 1))
		{
			return true;
		}

		return false;
	}

	/**
	 * The icon is looked up on every call instead of being set once in the constructor.
	 */
	public ImageDescriptor getImageDescriptor()
	{
		return WPImageCache.getInstance().getImageDescriptor("add_button.gif");
	}

	public void run()
	{
		run(getSteppedTestcaseSelection());
	}

	public static void run(final BrowserTestcaseSelection browser_selection)
	{
		SingleActionStep step = new SingleActionStep(new ClickElementAction());

		// With an empty selection, the step added is a goto-URL step instead of a click.
		if (browser_selection.size() == 0)
		{
			step = new SingleActionStep(new GotoUrlAction());
		}

		// The new step is wrapped with withSteps and moved relative to the original selection,
		// under a localised operation name so it can be identified when undone.
		ModifyStepsOperation.doNow(ModifyStepsOperation.moveSteps(TextFactory.getText("InsertStepAction.operation_name"),
				browser_selection.withSteps(Collections.singletonList(step)),
				browser_selection, 2, false));
	}
}
