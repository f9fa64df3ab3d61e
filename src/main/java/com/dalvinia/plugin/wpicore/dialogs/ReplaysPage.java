/*
 * Builds a composite with a label, a checkbox table of the testcase's replays and a retention
 * limit editor, and later writes the user's choices back. The table is filled once from
 * testcase.getReplays(), with every row checked. Nothing touches the testcase until
 * applySelections, which removes every replay whose row is unchecked and then lets the retention
 * editor store its value. The caller places getControl() in its dialog and calls applySelections
 * when the changes are accepted.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.replay.ReplayNameAndAgeLabelProvider;
import com.dalvinia.plugin.wpicore.replay.ReplayRetentionLimitEditor;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * The "Replays" tab of the testcase properties: the testcase's replays, each checked to keep it
 * (unchecked ones are removed when the dialog's changes are applied), and the number of replays
 * the testcase keeps.
 */
public class ReplaysPage
{
	public ReplaysPage(Composite parent, HTTPTestCase testcase)
	{
		_testcase = testcase;
		_control = new Composite(parent, SWT.NONE);
		_control.setLayout(new GridLayout());

		Label label = new Label(_control, SWT.WRAP);
		label.setText(TextFactory.getText("ReplaysPage.replays"));
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		_replays = CheckboxTableViewer.newCheckList(_control, SWT.BORDER | SWT.FULL_SELECTION);
		_replays.setContentProvider(ArrayContentProvider.getInstance());
		_replays.setLabelProvider(new DelegatingStyledCellLabelProvider(new ReplayNameAndAgeLabelProvider()));
		GridData table_data = new GridData(SWT.FILL, SWT.FILL, true, true);
		table_data.heightHint = 150;
		_replays.getControl().setLayoutData(table_data);
		// The replay list is read only here; the table shows the replays the testcase had when the
		// page was built.
		List<HTTPTestCaseReplay> replays = testcase.getReplays();
		_replays.setInput(replays);
		// Every row starts checked, so applying without touching the table removes nothing.
		_replays.setAllChecked(true);

		_retention = new ReplayRetentionLimitEditor(_control);
		_retention.getControl().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_retention.setContext(testcase);
	}

	public Control getControl()
	{
		return _control;
	}

	/**
	 * Removes the unchecked replays from the testcase and stores the retention limit if it was
	 * changed.
	 */
	public void applySelections()
	{
		// kept.contains uses the replays' equals to match a testcase replay with a checked row.
		List<Object> kept = Arrays.asList(_replays.getCheckedElements());
		for (HTTPTestCaseReplay replay : _testcase.getReplays())
		{
			if (!kept.contains(replay))
				_testcase.removeReplay(replay);
		}
		// The retention limit is handled last, after the unchecked replays have been removed.
		_retention.applySelection();
	}

	private final HTTPTestCase _testcase;
	private final Composite _control;
	private final CheckboxTableViewer _replays;
	private final ReplayRetentionLimitEditor _retention;
}
