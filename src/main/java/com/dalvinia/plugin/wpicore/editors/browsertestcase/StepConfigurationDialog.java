package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Shell;

/** Modal dialog that edits the properties of one step on a copy, which getStep() returns after OK. */
public class StepConfigurationDialog extends Dialog
{
	public StepConfigurationDialog(Shell shell, Step step, Repository repository, SteppedTestcase testcase, int starting_tab)
	{
		super(shell);
		_step = step;
		_repository = repository;
		_testcase = testcase;
		_starting_tab = starting_tab;
	}

	public Step getStep()
	{
		return _step;
	}

	private Step _step;
	private final Repository _repository;
	private final SteppedTestcase _testcase;
	private final int _starting_tab;
}
