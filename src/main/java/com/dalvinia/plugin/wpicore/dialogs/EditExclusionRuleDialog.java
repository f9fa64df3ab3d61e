/*
 * Lets the user create a new error exclusion rule, or edit one in place, by setting a name, up to
 * three regular-expression patterns (URL, description, status code) each switched on by its own
 * check box, and an enabled flag. Every keystroke in a text field and every check-box toggle
 * re-runs validation, which shows the first error found and disables OK until the input is valid.
 * okPressed copies the widget values onto the rule, and getRule returns that rule; it stays null
 * until OK has been pressed. A pattern whose check box is cleared is stored as null, which is also
 * how populateFromRule decides whether to tick the box when editing.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.ErrorExclusionRule;
import com.webperfcenter.util.TextFactory;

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

public class EditExclusionRuleDialog extends WpiTitleAreaDialog
{
	/**
	 * @param rule existing rule to edit, or null to create a new rule
	 */
	public EditExclusionRuleDialog(Shell shell, ErrorExclusionRule rule)
	{
		super(shell);
		
		_existing_rule = rule;
		// A null rule means create mode, and it picks both the titles here and, in okPressed,
		// whether a new rule is built or the given one is changed.
		_is_new = rule == null;
		
		if( _is_new )
		{
			setDefaultWindowTitle(TextFactory.getText("EditExclusionRuleDialog.window_title_new"));
			setDefaultFormTitle(TextFactory.getText("EditExclusionRuleDialog.title_new"));
		}
		else
		{
			setDefaultWindowTitle(TextFactory.getText("EditExclusionRuleDialog.window_title_edit"));
			setDefaultFormTitle(TextFactory.getText("EditExclusionRuleDialog.title_edit"));
		}
		
		setDefaultMessage(TextFactory.getText("EditExclusionRuleDialog.message"));
	}
	
	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite container = new Composite(parent, SWT.NONE);
		// Three columns: the label or check box takes the first, and each text field spans the
		// other two.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		container.setLayout(layout);
		
		// Name field
		Label name_label = new Label(container, SWT.NONE);
		name_label.setText(TextFactory.getText("EditExclusionRuleDialog.rule_name"));
		name_label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		_name_text = new Text(container, SWT.BORDER);
		_name_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_name_text.addModifyListener(_validation_listener);
		
		// URL Pattern checkbox and field
		_url_checkbox = new Button(container, SWT.CHECK);
		_url_checkbox.setText(TextFactory.getText("EditExclusionRuleDialog.url_pattern"));
		_url_checkbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		_url_checkbox.addSelectionListener(_checkbox_listener);
		
		_url_text = new Text(container, SWT.BORDER);
		_url_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_url_text.addModifyListener(_validation_listener);
		
		// Description Pattern checkbox and field
		_desc_checkbox = new Button(container, SWT.CHECK);
		_desc_checkbox.setText(TextFactory.getText("EditExclusionRuleDialog.description_pattern"));
		_desc_checkbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		_desc_checkbox.addSelectionListener(_checkbox_listener);
		
		_desc_text = new Text(container, SWT.BORDER);
		_desc_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_desc_text.addModifyListener(_validation_listener);
		
		// Status Code Pattern checkbox and field
		_status_checkbox = new Button(container, SWT.CHECK);
		_status_checkbox.setText(TextFactory.getText("EditExclusionRuleDialog.status_code_pattern"));
		_status_checkbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		_status_checkbox.addSelectionListener(_checkbox_listener);
		
		_status_text = new Text(container, SWT.BORDER);
		_status_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_status_text.addModifyListener(_validation_listener);
		
		// Spacer
		new Label(container, SWT.NONE);
		
		// Enabled checkbox
		_enabled_checkbox = new Button(container, SWT.CHECK);
		_enabled_checkbox.setText(TextFactory.getText("EditExclusionRuleDialog.enabled"));
		_enabled_checkbox.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		// New rules default to enabled; in edit mode populateFromRule overwrites this with the
		// rule's own flag.
		_enabled_checkbox.setSelection(true);
		
		// Populate from existing rule if editing
		if( !_is_new )
		{
			// Each setText inside fires the modify listener, so validation runs several times on
			// partly filled fields. The updateCheckboxState call that follows sets the text-field
			// enablement to match the loaded boxes and validates once more on the complete state.
			populateFromRule(_existing_rule);
		}
		
		// Initialize checkbox states
		updateCheckboxState();
		
		return container;
	}
	
	private void populateFromRule(ErrorExclusionRule rule)
	{
		_name_text.setText(rule.getName() != null ? rule.getName() : "");
		
		String url_pat = rule.getUrlPattern();
		// A box is ticked exactly when the rule's pattern is non-null, so an empty-string pattern
		// comes back ticked and is then reported as an empty pattern.
		_url_checkbox.setSelection(url_pat != null);
		_url_text.setText(url_pat != null ? url_pat : "");
		
		String desc_pat = rule.getDescriptionPattern();
		_desc_checkbox.setSelection(desc_pat != null);
		_desc_text.setText(desc_pat != null ? desc_pat : "");
		
		String status_pat = rule.getStatusCodePattern();
		_status_checkbox.setSelection(status_pat != null);
		_status_text.setText(status_pat != null ? status_pat : "");
		
		_enabled_checkbox.setSelection(rule.isEnabled());
	}
	
	@Override
	protected void setInitialButtonState()
	{
		// Validating at start means a new rule opens with OK disabled, since no pattern box is
		// ticked yet.
		validateInput();
	}
	
	private void updateCheckboxState()
	{
		// Unticked fields are disabled but keep their text; that text is neither validated nor
		// saved.
		_url_text.setEnabled(_url_checkbox.getSelection());
		_desc_text.setEnabled(_desc_checkbox.getSelection());
		_status_text.setEnabled(_status_checkbox.getSelection());
		
		validateInput();
	}
	
	private void validateInput()
	{
		// Checks run in a fixed order and only the first failure is reported: no pattern chosen,
		// then an empty name, then the URL, description and status patterns. For example, a name
		// of "  " with the URL box ticked and "a(" typed fails on the name first; once a name is
		// entered, the regex error for "a(" is shown.
		String error = null;
		
		// At least one checkbox must be selected
		if( !_url_checkbox.getSelection() && !_desc_checkbox.getSelection() && !_status_checkbox.getSelection() )
		{
			error = TextFactory.getText("EditExclusionRuleDialog.error_no_patterns");
		}
		
		// Name must be non-empty
		if( error == null && (_name_text.getText() == null || _name_text.getText().trim().isEmpty()) )
		{
			error = TextFactory.getText("EditExclusionRuleDialog.error_no_name");
		}
		
		// Validate enabled fields for valid regex
		if( error == null && _url_checkbox.getSelection() )
		{
			error = validateRegex(_url_text.getText(), "URL");
		}
		
		if( error == null && _desc_checkbox.getSelection() )
		{
			error = validateRegex(_desc_text.getText(), "Description");
		}
		
		if( error == null && _status_checkbox.getSelection() )
		{
			error = validateRegex(_status_text.getText(), "Status Code");
		}
		
		if( error != null )
		{
			setMessage(error, IMessageProvider.ERROR);
			setOkEnabled(false);
		}
		else
		{
			restoreDefaultMessage();
			setOkEnabled(true);
		}
	}
	
	private String validateRegex(String pattern, String field_name)
	{
		// Only null or zero-length text is rejected; whitespace is not trimmed, so " " compiles
		// and passes as a pattern.
		if( pattern == null || pattern.isEmpty() )
		{
			return TextFactory.getText("EditExclusionRuleDialog.error_empty_pattern", field_name);
		}
		
		try
		{
			Pattern.compile(pattern);
			return null;
		}
		catch(PatternSyntaxException e)
		{
			// The message carries the field name and the regex engine's own description of the
			// syntax error.
			return TextFactory.getText("EditExclusionRuleDialog.error_invalid_regex", 
					field_name, e.getDescription());
		}
	}
	
	@Override
	protected void okPressed()
	{
		if( _is_new )
		{
			// The name is trimmed before it is stored, matching the trimmed emptiness check in
			// validateInput; the patterns are stored exactly as typed.
			_result_rule = new ErrorExclusionRule(_name_text.getText().trim());
		}
		else
		{
			// In edit mode the caller's rule object is changed directly, and getRule returns that
			// same object.
			_result_rule = _existing_rule;
			_result_rule.setName(_name_text.getText().trim());
		}
		
		if( _url_checkbox.getSelection() )
			_result_rule.setUrlPattern(_url_text.getText());
		else
			_result_rule.setUrlPattern(null);
		
		if( _desc_checkbox.getSelection() )
			_result_rule.setDescriptionPattern(_desc_text.getText());
		else
			_result_rule.setDescriptionPattern(null);
		
		if( _status_checkbox.getSelection() )
			_result_rule.setStatusCodePattern(_status_text.getText());
		else
			_result_rule.setStatusCodePattern(null);
		
		_result_rule.setEnabled(_enabled_checkbox.getSelection());
		
		// Called after every field is written, so the rule is complete by the time the dialog
		// closes.
		super.okPressed();
	}
	
	public ErrorExclusionRule getRule()
	{
		return _result_rule;
	}
	
	/**
	 * These listeners are created by field initializers, which run before the constructor body.
	 * They therefore exist by the time createDialogAreaControl attaches them.
	 */
	private final ModifyListener _validation_listener = new ModifyListener()
	{
		@Override
		public void modifyText(ModifyEvent e)
		{
			validateInput();
		}
	};
	
	private final SelectionListener _checkbox_listener = new SelectionAdapter()
	{
		@Override
		public void widgetSelected(SelectionEvent e)
		{
			updateCheckboxState();
		}
	};
	
	private final ErrorExclusionRule _existing_rule;
	private final boolean _is_new;
	private ErrorExclusionRule _result_rule;
	
	/**
	 * All widget fields stay null until createDialogAreaControl builds the dialog area.
	 */
	private Text _name_text;
	private Button _url_checkbox;
	private Text _url_text;
	private Button _desc_checkbox;
	private Text _desc_text;
	private Button _status_checkbox;
	private Text _status_text;
	private Button _enabled_checkbox;
}
