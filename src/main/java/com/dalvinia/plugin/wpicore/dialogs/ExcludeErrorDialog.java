/*
 * Builds one new error exclusion rule from a single playback error and adds it to the load test
 * result when OK is pressed. The name, URL, description and status code fields are filled from the
 * error, and each pattern field has a checkbox that decides whether that field is part of the
 * rule. Any text edit or checkbox change runs validateInput, which sets the error message and OK
 * enablement and then calls updatePreview. updatePreview counts how many of the result's errors a
 * temporary rule built from the checked fields would match.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.ErrorExclusionRule;
import com.webperfcenter.trainer.model.PlaybackError;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExcludeErrorDialog extends WpiTitleAreaDialog
{
	public ExcludeErrorDialog(Shell parentShell, LoadtestResult loadtest_result, PlaybackError error)
	{
		super(parentShell);

		_loadtest_result = loadtest_result;
		_error = error;

		setDefaultWindowTitle(TextFactory.getText("ExcludeErrorDialog.window_title"));
		setDefaultFormTitle(TextFactory.getText("ExcludeErrorDialog.title"));
		setDefaultMessage(TextFactory.getText("ExcludeErrorDialog.message"));
	}

	/**
	 * Uses a three-column grid: a label or checkbox in the first column, and its text field
	 * spanning the other two.
	 */
	@Override
	protected Control createDialogAreaControl(Composite td_parent)
	{
		Composite container = new Composite(td_parent, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		container.setLayout(layout);

		// Rule name
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setText(TextFactory.getText("ExcludeErrorDialog.rule_name"));
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		_name_text = new Text(container, SWT.BORDER);
		_name_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_name_text.setText(generateDefaultRuleName());
		// Listeners are attached only after setText. Firing validateInput during the initial fill
		// would reach checkbox and text fields that are still null at this point.
		_name_text.addModifyListener(_validation_listener);

		// URL pattern
		_url_checkbox = new Button(container, SWT.CHECK);
		_url_checkbox.setText(TextFactory.getText("ExcludeErrorDialog.url_pattern"));
		_url_checkbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		_url_checkbox.addSelectionListener(_checkbox_listener);

		_url_text = new Text(container, SWT.BORDER);
		_url_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		String url = getUrlFromError();
		if (url != null)
		{
			// Escape URL for literal regex matching
			_url_text.setText(escapeRegex(url));
			_url_checkbox.setSelection(true);
		}
		else
		{
			_url_checkbox.setSelection(false);
			// Without a request there is no URL to suggest, so the field starts unchecked and
			// disabled.
			_url_text.setEnabled(false);
		}
		_url_text.addModifyListener(_validation_listener);

		// Description pattern
		_desc_checkbox = new Button(container, SWT.CHECK);
		_desc_checkbox.setText(TextFactory.getText("ExcludeErrorDialog.description_pattern"));
		_desc_checkbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		_desc_checkbox.addSelectionListener(_checkbox_listener);

		_desc_text = new Text(container, SWT.BORDER);
		_desc_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		String description = _error.getDescription();
		if (description != null && !description.isEmpty())
		{
			// Escape description for literal regex matching
			_desc_text.setText(escapeRegex(description));
			_desc_checkbox.setSelection(true);
		}
		else
		{
			_desc_checkbox.setSelection(false);
			_desc_text.setEnabled(false);
		}
		_desc_text.addModifyListener(_validation_listener);

		// Status code pattern
		_status_checkbox = new Button(container, SWT.CHECK);
		_status_checkbox.setText(TextFactory.getText("ExcludeErrorDialog.status_code_pattern"));
		_status_checkbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		_status_checkbox.addSelectionListener(_checkbox_listener);

		_status_text = new Text(container, SWT.BORDER);
		_status_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		String status_code = getStatusCodeFromError();
		if (status_code != null)
		{
			// The status code is put in unquoted because it is the decimal form of an int, for
			// example 404 becomes "404", which holds no regex metacharacters.
			_status_text.setText(status_code);
			_status_checkbox.setSelection(true);
		}
		else
		{
			_status_checkbox.setSelection(false);
			_status_text.setEnabled(false);
		}
		_status_text.addModifyListener(_validation_listener);

		// Preview section
		Label previewLabel = new Label(container, SWT.NONE);
		previewLabel.setText(TextFactory.getText("ExcludeErrorDialog.preview"));
		previewLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		_preview_label = new Label(container, SWT.NONE);
		_preview_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Shows the first match count once the preview label exists; earlier calls return at the
		// null guard in updatePreview.
		updatePreview();

		return container;
	}

	/**
	 * Applies validation to the prefilled values before the user acts. For an error with no
	 * request, no description and no response, all three boxes start unchecked, so OK starts
	 * disabled with the no-patterns message.
	 */
	@Override
	protected void setInitialButtonState()
	{
		validateInput();
	}

	/**
	 * Keeps each text field editable only while its checkbox is ticked, then revalidates because
	 * the set of patterns in play has changed.
	 */
	private void updateCheckboxState()
	{
		_url_text.setEnabled(_url_checkbox.getSelection());
		_desc_text.setEnabled(_desc_checkbox.getSelection());
		_status_text.setEnabled(_status_checkbox.getSelection());
		validateInput();
	}

	/**
	 * Runs the checks in order and keeps only the first failure: no pattern checked, then a blank
	 * name, then the URL, description and status regexes. Unchecked fields are never validated, so
	 * a broken regex in a disabled field does not block OK.
	 */
	private void validateInput()
	{
		String error_message = null;

		// Must have at least one pattern checked
		if (!_url_checkbox.getSelection() && !_desc_checkbox.getSelection() && !_status_checkbox.getSelection())
		{
			error_message = TextFactory.getText("ExcludeErrorDialog.error_no_patterns");
		}

		// Name must not be empty
		if (error_message == null && (_name_text.getText() == null || _name_text.getText().trim().isEmpty()))
		{
			error_message = TextFactory.getText("ExcludeErrorDialog.error_no_name");
		}

		// Validate enabled regex patterns
		if (error_message == null && _url_checkbox.getSelection())
		{
			error_message = validateRegex(_url_text.getText(), "URL");
		}
		if (error_message == null && _desc_checkbox.getSelection())
		{
			error_message = validateRegex(_desc_text.getText(), "Description");
		}
		if (error_message == null && _status_checkbox.getSelection())
		{
			error_message = validateRegex(_status_text.getText(), "Status Code");
		}

		if (error_message != null)
		{
			setMessage(error_message, IMessageProvider.ERROR);
			setOkEnabled(false);
		}
		else
		{
			restoreDefaultMessage();
			setOkEnabled(true);
		}

		updatePreview();
	}

	/**
	 * Returns null for a pattern that compiles, otherwise a localized message naming the field. An
	 * empty pattern counts as invalid even though Pattern.compile would accept it.
	 */
	private String validateRegex(String pattern, String field_name)
	{
		if (pattern == null || pattern.isEmpty())
		{
			return TextFactory.getText("ExcludeErrorDialog.error_empty_pattern", new Object[]{field_name});
		}

		try
		{
			Pattern.compile(pattern);
			return null;  // Valid
		}
		catch (PatternSyntaxException e)
		{
			return TextFactory.getText("ExcludeErrorDialog.error_invalid_regex", new Object[]{field_name, e.getDescription()});
		}
	}

	/**
	 * Runs at the end of every validateInput call, so every keystroke scans the result's whole
	 * error list again.
	 */
	private void updatePreview()
	{
		// The label is still null while the first fields are being filled, and it is disposed once
		// the dialog closes.
		if (_preview_label == null || _preview_label.isDisposed())
		{
			return;
		}

		// Debug: Show total error count just from getErrors()
		List<com.webperfcenter.util.Error> all_errors = _loadtest_result.getErrors();
		System.out.println("[ExcludeErrorDialog] Total errors from getErrors(): " + all_errors.size());
		int count = 0;
		for (com.webperfcenter.util.Error err : all_errors)
		{
			if (count++ < 5) {  // Just log first 5
				System.out.println("[ExcludeErrorDialog]   Error: " + err.getDescription());
			}
		}

		// Create a temporary rule to test matching
		ErrorExclusionRule temp_rule = new ErrorExclusionRule("temp");
		if (_url_checkbox.getSelection())
		{
			temp_rule.setUrlPattern(_url_text.getText());
		}
		if (_desc_checkbox.getSelection())
		{
			temp_rule.setDescriptionPattern(_desc_text.getText());
		}
		if (_status_checkbox.getSelection())
		{
			temp_rule.setStatusCodePattern(_status_text.getText());
		}

		// When the temporary rule reports itself invalid, an invalid-preview text replaces the
		// count and no matching is attempted.
		if (!temp_rule.isValid())
		{
			_preview_label.setText(TextFactory.getText("ExcludeErrorDialog.preview_invalid"));
			return;
		}

		// Count matching errors
		int match_count = 0;
		for (com.webperfcenter.util.Error err : _loadtest_result.getErrors())
		{
			if (temp_rule.matches(err))
			{
				match_count++;
			}
		}

		System.out.println("[ExcludeErrorDialog] Pattern matches: " + match_count + " (desc pattern: " + temp_rule.getDescriptionPattern() + ")");
		_preview_label.setText(TextFactory.getText("ExcludeErrorDialog.preview_count", new Object[]{Integer.valueOf(match_count)}));
	}

	private String generateDefaultRuleName()
	{
		String desc = _error.getDescription();
		// Long descriptions are cut to 30 characters plus "...", so a 45-character description
		// gives a 33-character fragment. A null description goes to the message unchanged.
		if (desc != null && desc.length() > 30)
		{
			desc = desc.substring(0, 30) + "...";
		}
		return TextFactory.getText("ExcludeErrorDialog.default_rule_name", new Object[]{desc});
	}

	private String getUrlFromError()
	{
		HttpRequest request = _error.getRequest();
		if (request != null)
		{
			// Suggests host, path and query together as the URL. The method returns null when the
			// error carries no request.
			return request.getHostPathQuery();
		}
		return null;
	}

	private String getStatusCodeFromError()
	{
		HttpResponse response = _error.getResponse();
		// Both the response and its status line must be present; otherwise the method returns null
		// and the status field starts disabled.
		if (response != null && response.getStatusLine() != null)
		{
			return String.valueOf(response.getStatusLine().getStatusCode());
		}
		return null;
	}

	private String escapeRegex(String text)
	{
		// A null input becomes an empty string, which validateRegex then rejects as an empty
		// pattern.
		if (text == null)
		{
			return "";
		}
		return Pattern.quote(text);
	}

	/**
	 * OK is enabled only after validation passes, so every checked field here holds a non-empty
	 * pattern that compiles. The name is trimmed to match the trimmed check in validateInput.
	 */
	@Override
	protected void okPressed()
	{
		// Create the new exclusion rule
		ErrorExclusionRule rule = new ErrorExclusionRule(_name_text.getText().trim());

		if (_url_checkbox.getSelection())
		{
			rule.setUrlPattern(_url_text.getText());
		}
		if (_desc_checkbox.getSelection())
		{
			rule.setDescriptionPattern(_desc_text.getText());
		}
		if (_status_checkbox.getSelection())
		{
			rule.setStatusCodePattern(_status_text.getText());
		}

		// Add the rule to the loadtest result
		_loadtest_result.addErrorExclusionRule(rule);

		super.okPressed();
	}

	// Validation listener
	private final ModifyListener _validation_listener = new ModifyListener()
	{
		@Override
		public void modifyText(ModifyEvent e)
		{
			validateInput();
		}
	};

	// Checkbox listener
	private final SelectionListener _checkbox_listener = new SelectionAdapter()
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			updateCheckboxState();
		}
	};

	private final LoadtestResult _loadtest_result;
	private final PlaybackError _error;

	private Text _name_text;
	private Button _url_checkbox;
	private Text _url_text;
	private Button _desc_checkbox;
	private Text _desc_text;
	private Button _status_checkbox;
	private Text _status_text;
	/**
	 * Stays null until createDialogAreaControl reaches the preview row; updatePreview depends on
	 * that to skip early calls.
	 */
	private Label _preview_label;
}
