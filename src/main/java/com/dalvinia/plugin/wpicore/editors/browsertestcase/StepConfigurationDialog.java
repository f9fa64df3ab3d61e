/*
 * Lets the user change one step's custom description, breakpoint flag and action kind in a tabbed
 * dialog. The constructor takes step.duplicate() and the widgets are filled from it. Choosing
 * another action kind at once replaces that object with what the chosen descriptor creates from
 * it, and okPressed writes the description and breakpoint into whichever object is current. The
 * caller opens the dialog and reads getStep() after OK. When the repository isn't write-enabled,
 * every control and the OK button are disabled.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.realbrowsers.model.actions.StepDescriptor;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Modal dialog with the properties of one step: its description and breakpoint (first tab) and
 * the kind of its action (second tab). It edits a copy of the step with the same id, which
 * getStep() returns; a read-only repository can't be changed.
 */
public class StepConfigurationDialog extends Dialog
{
	public StepConfigurationDialog(Shell shell, Step step, Repository repository, SteppedTestcase testcase, int starting_tab)
	{
		super(shell);
		// All edits go to the object duplicate() returned; the step passed in is not handed on
		// anywhere else.
		_step = step.duplicate();
		_repository = repository;
		_testcase = testcase;
		_starting_tab = starting_tab;
	}

	@Override protected void configureShell(Shell shell)
	{
		super.configureShell(shell);
		shell.setText(TextFactory.getText("StepConfigurationDialog.title", _testcase.getName()));
	}

	@Override protected boolean isResizable()
	{
		return true;
	}

	@Override protected Control createDialogArea(Composite parent)
	{
		Composite area = (Composite)super.createDialogArea(parent);
		TabFolder folder = new TabFolder(area, SWT.TOP);
		folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		createGeneralTab(folder);
		createActionTab(folder);
		// The starting tab is clamped to the tabs that exist: with two tabs, -1 gives 0 and 5
		// gives 1.
		folder.setSelection(Math.max(0, Math.min(_starting_tab, folder.getItemCount() - 1)));
		return area;
	}

	private Composite createTab(TabFolder folder, String key)
	{
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(TextFactory.getText(key));
		Composite body = new Composite(folder, SWT.NONE);
		body.setLayout(new GridLayout(2, false));
		// Each tab's body is a child of the folder that is attached to its item; the item shows
		// only that control.
		item.setControl(body);
		return body;
	}

	private void createGeneralTab(TabFolder folder)
	{
		Composite body = createTab(folder, "StepConfigurationDialog.general");
		new Label(body, SWT.NONE).setText(TextFactory.getText("StepConfigurationDialog.description"));
		_description = new Text(body, SWT.BORDER);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.widthHint = 300;
		_description.setLayoutData(data);
		// The field holds only the custom description and is empty when there is none; the
		// generated description shows as the hint while the field is empty.
		_description.setText(_step.getCustomDescription() == null ? "" : _step.getCustomDescription());
		_description.setMessage(_step.getDescription());
		_description.setEditable(_repository.isWriteEnabled());

		_breakpoint = new Button(body, SWT.CHECK);
		_breakpoint.setText(TextFactory.getText("StepConfigurationDialog.breakpoint"));
		_breakpoint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_breakpoint.setSelection(_step.isBreakpoint());
		_breakpoint.setEnabled(_repository.isWriteEnabled());
	}

	private void createActionTab(TabFolder folder)
	{
		Composite body = createTab(folder, "StepConfigurationDialog.action");
		new Label(body, SWT.NONE).setText(TextFactory.getText("StepConfigurationDialog.action_type"));
		_action_type = new Combo(body, SWT.READ_ONLY);
		_action_type.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		final List<StepDescriptor> descriptors = StepDescriptor.getCurrentDescriptors();
		for (StepDescriptor descriptor : descriptors)
			_action_type.add(descriptor.getDescription());
		// indexOf gives -1 when the step's descriptor is not among the current ones, and the combo
		// is then left without a selection.
		_action_type.select(descriptors.indexOf(StepDescriptor.getDescriptor(_step)));
		// A step that isn't a single action (a group) has no kind to change.
		_action_type.setEnabled(_repository.isWriteEnabled() && _step.getAction() != null);
		_action_type.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e)
			{
				// The current object is replaced by what the chosen descriptor creates from it;
				// the description and breakpoint widgets keep their values, which okPressed then
				// writes into the new object.
				_step = descriptors.get(_action_type.getSelectionIndex()).create(_step);
			}
		});
	}

	@Override protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// The OK button exists only once super has created it, so it is disabled here and not in
		// createDialogArea.
		getButton(IDialogConstants.OK_ID).setEnabled(_repository.isWriteEnabled());
	}

	@Override protected void okPressed()
	{
		String description = _description.getText().trim();
		// A blank or whitespace-only entry is stored as null, not as an empty string.
		_step.setCustomDescription(description.length() == 0 ? null : description);
		_step.setBreakpoint(_breakpoint.getSelection());
		// The values are read before super.okPressed closes the dialog and disposes the widgets
		// they come from.
		super.okPressed();
	}

	/** The edited step, with the id of the step given; changed only after OK. */
	public Step getStep()
	{
		return _step;
	}

	private Step _step;
	private final Repository _repository;
	private final SteppedTestcase _testcase;
	private final int _starting_tab;
	private Text _description;
	private Button _breakpoint;
	private Combo _action_type;
}
