/*
 * Lets the user view and manage the error exclusion rules stored on a load test result, in a
 * single-selection table with Add, Edit, Delete, Enable and Disable buttons beside it. Each button
 * acts directly on the rule list held by the LoadtestResult, then refreshes the table and
 * recomputes which buttons are usable from the current selection. Because changes are applied as
 * they happen, the button bar offers only Close, which ends the dialog through the OK path.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.ErrorExclusionRule;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.ColorCache;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Changes made here go straight into the LoadtestResult passed to the constructor, and this dialog
 * has no way to undo them.
 */
public class ErrorExclusionRulesDialog extends WpiTitleAreaDialog
{
	public ErrorExclusionRulesDialog(Shell parentShell, LoadtestResult loadtest_result)
	{
		super(parentShell);

		_loadtest_result = loadtest_result;

		setDefaultWindowTitle(TextFactory.getText("ErrorExclusionRulesDialog.window_title"));
		setDefaultFormTitle(TextFactory.getText("ErrorExclusionRulesDialog.title"));
		setDefaultMessage(TextFactory.getText("ErrorExclusionRulesDialog.message"));
	}

	/**
	 * Builds a two-column grid with the rule table on the left and a vertical button panel on the
	 * right. The viewer is fed the result's rule collection through ArrayContentProvider, and
	 * every selection change re-runs updateButtonStates.
	 */
	@Override
	protected Control createDialogAreaControl(Composite td_parent)
	{
		
		Composite container = new Composite(td_parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		container.setLayout(layout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		_table_viewer = new TableViewer(container, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		Table table = _table_viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		GridData table_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Requests a 200-pixel starting height so the table shows several rows even while it is
		// empty.
		table_gd.heightHint = 200;
		table.setLayoutData(table_gd);
		createColumns();
		_table_viewer.setContentProvider(ArrayContentProvider.getInstance());
		_table_viewer.setInput(_loadtest_result.getErrorExclusionRules());
		_table_viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				updateButtonStates();
			}
		});

		Composite button_panel = new Composite(container, SWT.NONE);
		button_panel.setLayout(new GridLayout(1, false));
		button_panel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		_add_button = createButton(button_panel, TextFactory.getText("ErrorExclusionRulesDialog.add"));
		_add_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				addRule();
			}
		});

		_edit_button = createButton(button_panel, TextFactory.getText("ErrorExclusionRulesDialog.edit"));
		_edit_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				editRule();
			}
		});

		_delete_button = createButton(button_panel, TextFactory.getText("ErrorExclusionRulesDialog.delete"));
		_delete_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				deleteRule();
			}
		});

		// Separator
		Label spacer = new Label(button_panel, SWT.SEPARATOR | SWT.HORIZONTAL);
		spacer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		_enable_button = createButton(button_panel, TextFactory.getText("ErrorExclusionRulesDialog.enable"));
		_enable_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setRuleEnabled(true);
			}
		});

		_disable_button = createButton(button_panel, TextFactory.getText("ErrorExclusionRulesDialog.disable"));
		_disable_button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				setRuleEnabled(false);
			}
		});

		// This call must come after all the button fields are assigned, because updateButtonStates
		// dereferences each of them; it starts the dialog with everything except Add disabled,
		// since nothing is selected yet.
		updateButtonStates();

		return container;
	}

	/**
	 * Adds five columns in a fixed order: enabled, name, URL, description and status code. All
	 * except the enabled column draw disabled rules in ColorCache.GOUCH_GREY and enabled rules in
	 * the default colour, which is what returning null from getForeground gives.
	 */
	private void createColumns()
	{
		_table_viewer.getTable();

		// Enabled column (checkbox)
		TableViewerColumn enabled_column = new TableViewerColumn(_table_viewer, SWT.NONE);
		enabled_column.getColumn().setText(TextFactory.getText("ErrorExclusionRulesDialog.column.enabled"));
		enabled_column.getColumn().setWidth(60);
		enabled_column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				// Enabled rules get a marker glyph and disabled rules an empty cell, so the state
				// can be read without a real checkbox editor.
				return ((ErrorExclusionRule) element).isEnabled() ? "\u2713" : "";
			}
		});

		// Name column
		TableViewerColumn name_column = new TableViewerColumn(_table_viewer, SWT.NONE);
		name_column.getColumn().setText(TextFactory.getText("ErrorExclusionRulesDialog.column.name"));
		name_column.getColumn().setWidth(150);
		name_column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				return ((ErrorExclusionRule) element).getName();
			}

			@Override
			public Color getForeground(Object element)
			{
				ErrorExclusionRule rule = (ErrorExclusionRule) element;
				return rule.isEnabled() ? null : ColorCache.GOUCH_GREY;
			}
		});

		// URL pattern column
		TableViewerColumn url_column = new TableViewerColumn(_table_viewer, SWT.NONE);
		url_column.getColumn().setText(TextFactory.getText("ErrorExclusionRulesDialog.column.url"));
		url_column.getColumn().setWidth(150);
		url_column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				String pattern = ((ErrorExclusionRule) element).getUrlPattern();
				// A rule may leave any pattern unset, and a null pattern is shown as an empty cell
				// instead of being passed to the table as null.
				return pattern != null ? pattern : "";
			}

			@Override
			public Color getForeground(Object element)
			{
				ErrorExclusionRule rule = (ErrorExclusionRule) element;
				return rule.isEnabled() ? null : ColorCache.GOUCH_GREY;
			}
		});

		// Description pattern column
		TableViewerColumn desc_column = new TableViewerColumn(_table_viewer, SWT.NONE);
		desc_column.getColumn().setText(TextFactory.getText("ErrorExclusionRulesDialog.column.description"));
		desc_column.getColumn().setWidth(150);
		desc_column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				String pattern = ((ErrorExclusionRule) element).getDescriptionPattern();
				return pattern != null ? pattern : "";
			}

			@Override
			public Color getForeground(Object element)
			{
				ErrorExclusionRule rule = (ErrorExclusionRule) element;
				return rule.isEnabled() ? null : ColorCache.GOUCH_GREY;
			}
		});

		// Status code pattern column
		TableViewerColumn status_column = new TableViewerColumn(_table_viewer, SWT.NONE);
		status_column.getColumn().setText(TextFactory.getText("ErrorExclusionRulesDialog.column.status"));
		status_column.getColumn().setWidth(80);
		status_column.setLabelProvider(new ColumnLabelProvider() {
			@Override
			public String getText(Object element)
			{
				String pattern = ((ErrorExclusionRule) element).getStatusCodePattern();
				return pattern != null ? pattern : "";
			}

			@Override
			public Color getForeground(Object element)
			{
				ErrorExclusionRule rule = (ErrorExclusionRule) element;
				return rule.isEnabled() ? null : ColorCache.GOUCH_GREY;
			}
		});
	}

	/**
	 * Every side button fills its column width with a width hint of 80, so the buttons line up at
	 * one common width.
	 */
	private Button createButton(Composite parent, String text)
	{
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.widthHint = 80;
		button.setLayoutData(gd);
		return button;
	}

	/**
	 * Derives the enablement of four buttons from the selected rule; Add is never disabled. Enable
	 * and Disable can never be active together. For example, with a disabled rule selected, Edit,
	 * Delete and Enable are on and Disable is off; with no selection, all four are off.
	 */
	private void updateButtonStates()
	{
		ErrorExclusionRule selected = getSelectedRule();
		boolean has_selection = selected != null;
		boolean is_enabled = has_selection && selected.isEnabled();

		_edit_button.setEnabled(has_selection);
		_delete_button.setEnabled(has_selection);
		_enable_button.setEnabled(has_selection && !is_enabled);
		_disable_button.setEnabled(has_selection && is_enabled);
	}

	/**
	 * Returns the first selected element when it is an ErrorExclusionRule. It returns null for an
	 * empty selection or any other element type, and every action method checks for that null
	 * first.
	 */
	private ErrorExclusionRule getSelectedRule()
	{
		ISelection selection = _table_viewer.getSelection();
		if (selection instanceof IStructuredSelection)
		{
			Object selected = ((IStructuredSelection) selection).getFirstElement();
			if (selected instanceof ErrorExclusionRule)
			{
				return (ErrorExclusionRule) selected;
			}
		}
		return null;
	}

	private void addRule()
	{
		// Passing null opens the editor to create a rule; the rule is added to the result only
		// when the editor closes with OK.
		EditExclusionRuleDialog dialog = new EditExclusionRuleDialog(getShell(), null);
		if (dialog.open() == OK)
		{
			ErrorExclusionRule new_rule = dialog.getRule();
			_loadtest_result.addErrorExclusionRule(new_rule);
			// The input is read again from the result after the add, then refreshed, so the table
			// shows the rule list as the result now holds it.
			_table_viewer.setInput(_loadtest_result.getErrorExclusionRules());
			_table_viewer.refresh();
		}
	}

	private void editRule()
	{
		ErrorExclusionRule selected = getSelectedRule();
		if (selected == null)
		{
			return;
		}

		// The selected rule object itself goes to the editor. On OK the code only refreshes and
		// adds nothing new, so the table shows whatever state the editor left in that object.
		EditExclusionRuleDialog dialog = new EditExclusionRuleDialog(getShell(), selected);
		if (dialog.open() == OK)
		{
			_table_viewer.refresh();
		}
	}

	private void deleteRule()
	{
		ErrorExclusionRule selected = getSelectedRule();
		if (selected == null)
		{
			return;
		}

		_loadtest_result.removeErrorExclusionRule(selected);
		_table_viewer.setInput(_loadtest_result.getErrorExclusionRules());
		_table_viewer.refresh();
		// Buttons are recomputed after the removal because the selection that enabled Edit and
		// Delete may no longer point at a listed rule.
		updateButtonStates();
	}

	private void setRuleEnabled(boolean enabled)
	{
		ErrorExclusionRule selected = getSelectedRule();
		if (selected == null)
		{
			return;
		}

		// The refresh redraws the marker and grey text, and updateButtonStates swaps which of
		// Enable and Disable is active, because the selected rule's flag has just changed.
		selected.setEnabled(enabled);
		_table_viewer.refresh();
		updateButtonStates();
	}

	/**
	 * Replaces the inherited button bar with a single Close button, marked as the default button.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		// Only create a Close button
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId)
	{
		// Close is routed to okPressed so the dialog reports OK; every other id keeps the
		// inherited handling.
		if (buttonId == IDialogConstants.CLOSE_ID)
		{
			okPressed();
		}
		else
		{
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * The rule list edited in place by every action in this dialog.
	 */
	private final LoadtestResult _loadtest_result;
	private TableViewer _table_viewer;
	private Button _add_button;
	private Button _edit_button;
	private Button _delete_button;
	private Button _enable_button;
	private Button _disable_button;
}
