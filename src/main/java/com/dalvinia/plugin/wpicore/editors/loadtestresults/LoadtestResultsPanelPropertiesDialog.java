/*
 * Dialog that asks for the results panel's row and column counts, each between 1 and 5, and
 * whether to save them as the default. The caller passes in the current counts. okPressed copies
 * the spinner and checkbox values into plain fields before the dialog closes, so the getters still
 * work after the widgets are gone. After a cancel, the getters return the values passed in and
 * save-as-default stays false.
 */
package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.Spacer;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;

/**
 * Provides values for the properties for the Loadtest panel
 *
 */
public class LoadtestResultsPanelPropertiesDialog extends TitleAreaDialog {

	public LoadtestResultsPanelPropertiesDialog(Shell parentShell,
												int rows,
												int columns) {
		super(parentShell);
		_num_rows = rows;
		_num_cols = columns;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		// The title and message are set after super.createContents, because the title area exists
		// only once that call returns.
		this.setTitle(TextFactory.getText("LoadtestResultsPanelProperties.title"));
		this.setMessage(TextFactory.getText("LoadtestResultsPanelProperties.prompt"),
				        IMessageProvider.INFORMATION);

		return contents;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);

		Composite body = new Composite(composite, SWT.NONE);
		// Two columns pair each label with its spinner; the spacer and the checkbox span both
		// columns.
		GridLayout layout = new GridLayout(2, false);
		layout.marginTop = 10;
		layout.marginLeft = 10;
		body.setLayout(layout);

		Label l = new Label(body, SWT.NONE);
		l.setText(TextFactory.getText("LoadtestResultsPanelProperties.button.rows"));

		_rows = new Spinner(body, SWT.READ_ONLY | SWT.BORDER);
		// Bounds are set before the selection, so an out-of-range count is clamped into 1 to 5,
		// e.g. 7 rows shows as 5.
		_rows.setMinimum(1);
		_rows.setMaximum(5);
		_rows.setSelection(_num_rows);
		_rows.setIncrement(1);

		l = new Label(body, SWT.NONE);
		l.setText(TextFactory.getText("LoadtestResultsPanelProperties.button.cols"));

		_cols = new Spinner(body, SWT.READ_ONLY | SWT.BORDER);
		_cols.setMinimum(1);
		_cols.setMaximum(5);
		_cols.setSelection(_num_cols);
		_cols.setIncrement(1);

		Spacer spacer = new Spacer(body, 20, 20);
		spacer.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));

		/* save as default? */
		_save_as_default = new Button(body, SWT.CHECK);
		_save_as_default.setText(TextFactory.getText("Save_as_default"));
		_save_as_default.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING, GridData.VERTICAL_ALIGN_BEGINNING, false, false, 2, 1));

		return composite;
	}

	@Override
	protected void okPressed() {
		// Read here while the widgets still exist, because super.okPressed closes the dialog and
		// disposes them.
		_num_rows = _rows.getSelection();
		_num_cols = _cols.getSelection();
		_save_default = _save_as_default.getSelection();
		super.okPressed();
	}

	public int getRows() {
		return _num_rows;
	}

	public int getColumns() {
		return _num_cols;
	}

	public boolean isSaveAsDefault() {
		return _save_default;
	}

	/* Main body */
	private Spinner _rows;
	private Spinner _cols;
	/**
	 * Holds the constructor value until OK replaces it with the spinner value.
	 */
	private int _num_rows;
	private int _num_cols;
	private Button _save_as_default;
	/**
	 * Stays false unless OK is pressed with the box checked.
	 */
	private boolean _save_default;
}
