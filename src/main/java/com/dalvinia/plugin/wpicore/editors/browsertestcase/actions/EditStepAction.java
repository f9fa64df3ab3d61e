/*
 * Opens the step configuration dialog for exactly one selected step, starting on a chosen tab. On
 * OK, it replaces that step in the testcase with the dialog's result through a
 * ModifyStepsOperation.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase.actions;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.StepConfigurationDialog;
import com.dalvinia.plugin.wpicore.selections.BrowserTestcaseSelection;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class EditStepAction extends SteppedTestcaseSelectionListenerAction
{
	public EditStepAction()
	{
		super(TextFactory.getText("Properties"));
		super.setToolTipText(TextFactory.getText("EditStepAction.tip"));
		setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("edit.gif"));
	}

	/**
	 * The tab index is passed to the dialog as its starting tab; it defaults to 0.
	 */
	public EditStepAction(int starting_tab)
	{
		this();
		_starting_tab = starting_tab;
	}

	public boolean updateSelection(IStructuredSelection selection)
	{
		if (!super.updateSelection(selection))
		{
			return false;
		}

		// Enabled only for exactly one selected step, matching the check in the static run.
		if (getSteppedTestcaseSelection().getSteps().size() == 1)
		{
			return true;
		}
		return false;
	}

	public void run()
	{
		run(getSteppedTestcaseSelection(), _starting_tab);
	}

	public static void run(BrowserTestcaseSelection selection, int starting_tab)
	{
		// The static run repeats the check because callers can reach it without going through
		// updateSelection.
		if (selection.getSteps().size() != 1)
		{
			throw new IllegalArgumentException("Wrong Number of Steps");
		}

		Step step = selection.getSteps().get(0);
		Repository repository = selection.getRepository();
		SteppedTestcase testcase = selection.getTestcase();

		StepConfigurationDialog dialog = new StepConfigurationDialog(PlatformUI.getWorkbench().getModalDialogShellProvider().getShell(), step, repository, testcase, starting_tab);

		int result = dialog.open();

		// Cancel or any other result leaves the testcase unchanged.
		if (result == IDialogConstants.OK_ID)
		{
			Step new_step = dialog.getStep();
			ModifyStepsOperation.doNow(ModifyStepsOperation.replaceStep(selection, new_step));
		}
	}

	private int _starting_tab = 0;
}
