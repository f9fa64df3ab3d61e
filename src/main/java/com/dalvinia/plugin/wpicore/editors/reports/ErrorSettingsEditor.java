/*
 * Shows the controls that decide how errors are displayed in load test analysis settings.
 * useSettings copies a LoadtestAnalysisSettings object into the controls, and saveSettings copies
 * the controls into whatever settings object it is given. The limit checkbox enables or disables
 * the count field through this selection listener, and useSettings applies the same rule when
 * loading values.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.text.CharacterVerifier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * UI Component to set Error Settings in the analysis settings.
 */
public class ErrorSettingsEditor extends Composite implements SelectionListener
{
	public ErrorSettingsEditor(Composite parent, LoadtestAnalysisSettings settings)
	{
		super(parent, SWT.NONE);
		_settings = settings;
		createControls();
	}

	private void createControls()
	{
		GridLayout layout = new GridLayout(1, false);
		this.setLayout(layout);

		_eliminate_duplicates = new Button(this, SWT.CHECK);
		_eliminate_duplicates.setText(TextFactory.getText("ErrorSettingsEditor.button.duplicates"));

		_limit_errors = new Button(this, SWT.CHECK);
		_limit_errors.setText(TextFactory.getText("ErrorSettingsEditor.button.limit"));
		_limit_errors.addSelectionListener(this);

		Composite limit_area = new Composite(this, SWT.NONE);
		RowLayout rowlayout = new RowLayout();
		limit_area.setLayout(rowlayout);

		// The spacer at the start of the row sets the count field in from the limit checkbox above
		// it.
		new Spacer(limit_area, 15, 1);

		Label l1 = new Label(limit_area, SWT.NONE);
		l1.setText(TextFactory.getText("Show_first") + " ");

		_max_errors = new ValidatedText(limit_area, SWT.BORDER);
		_max_errors.setPreferredWidth(5);
		_max_errors.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);

		Label l2 = new Label(limit_area, SWT.NONE);
		l2.setText(" " + TextFactory.getText("errors"));

		Spacer spacer = new Spacer(this, 1, 1);
		// The spacer takes the spare vertical space, so the controls stay at the top.
		spacer.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER, GridData.VERTICAL_ALIGN_CENTER, false, true, 2, 1));

		// Must come after every control is built, since it sets each of them.
		useSettings(_settings);
	}

	public String getEditorName()
	{
		return TextFactory.getText("Errors");
	}

	// Save settings
	public void saveSettings(LoadtestAnalysisSettings settings)
	{
		settings.setHideDuplicateErrors(_eliminate_duplicates.getSelection());
		settings.setLimitDisplayedErrors(_limit_errors.getSelection());
		// A blank count leaves the stored limit as it was; the text is not trimmed before
		// parseInt.
		if (_max_errors.getText().length() > 0)
			settings.setLimitErrorDisplay(Integer.parseInt(_max_errors.getText()));
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{
	}

	public void widgetSelected(SelectionEvent e)
	{
		// Only the limit checkbox has this listener, so every event here means that box was
		// toggled.
		_max_errors.setEnabled(_limit_errors.getSelection());
	}

	// Use the given settings to update the current state of the UI
	public void useSettings(LoadtestAnalysisSettings settings)
	{
		_limit_errors.setSelection(settings.isLimitDisplayedErrors());
		// The count is shown even when limiting is off, so the value is there if the box is ticked
		// again.
		_max_errors.setText(Integer.toString(settings.getLimitErrorDisplay()));
		// Reads the checkbox just set, so the field's enabled state matches the loaded settings.
		_max_errors.setEnabled(_limit_errors.getSelection());
		_eliminate_duplicates.setSelection(settings.isHideDuplicateErrors());
	}

	// Settings
	private LoadtestAnalysisSettings _settings;

	// Controls
	private Button _eliminate_duplicates;
	private Button _limit_errors;
	public ValidatedText _max_errors;
}
