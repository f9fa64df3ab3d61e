/*
 * Collects DetailedError objects in _errors and shows them in a non-modal window: a list of titles
 * above a details pane, split by a sash. addError appends to _errors, then either opens the window
 * or, when it is already open, adds one list row and selects it. When the window opens,
 * createDialogArea lists every collected error and selects the last one. Selecting a row rebuilds
 * the details pane for that error, and close empties _errors so the next addError starts a fresh
 * list.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

import com.dalvinia.plugin.wpicore.workbench.ActiveWindowShellProvider;
import com.dalvinia.util.DetailedError;
import com.webperfcenter.util.TextFactory;

/**
 * A non-modal dialog that collects errors as they come: a list of their titles and, below, the details of the
 * error chosen in it. addError opens the dialog when it isn't open.
 */
public class MultiDetailedErrorDialog extends Dialog {
	/**
	 * Errors in the order they were added; a row index in _list equals an index here, which
	 * showDetails relies on.
	 */
	private final List<DetailedError> _errors = new ArrayList<>();
	private org.eclipse.swt.widgets.List _list;
	private Composite _details;

	public MultiDetailedErrorDialog() {
		super(ActiveWindowShellProvider.INSTANCE);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
		// open() returns at once instead of running a nested event loop, so addError returns to
		// its caller while the window stays up.
		setBlockOnOpen(false);
	}

	public MultiDetailedErrorDialog(Shell shell) {
		super(shell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(TextFactory.getText("MultiDetailedErrorDialog.title"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		SashForm sash = new SashForm(area, SWT.VERTICAL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The size hints give the sash a starting size of 600 by 450; the weights 1 and 3 set
		// below give the list a quarter of that height and the details three quarters.
		data.widthHint = 600;
		data.heightHint = 450;
		sash.setLayoutData(data);
		_list = new org.eclipse.swt.widgets.List(sash, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		_details = new Composite(sash, SWT.NONE);
		_details.setLayout(new FillLayout());
		sash.setWeights(1, 3);
		// The listener reads the selection index; -1, with nothing selected, is dropped by the
		// range check in showDetails.
		_list.addListener(SWT.Selection, e -> showDetails(_list.getSelectionIndex()));
		for (DetailedError error : _errors)
			_list.add(titleOf(error));
		// Errors added before the shell existed are all listed here, and the newest is selected so
		// its details show first.
		if (!_errors.isEmpty())
			select(_errors.size() - 1);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int id) {
		if (id == IDialogConstants.CLOSE_ID)
			close();
		else
			super.buttonPressed(id);
	}

	@Override
	public boolean close() {
		// Cleared before super.close, so a dialog that addError reopens later lists only errors
		// added after this close.
		_errors.clear();
		return super.close();
	}

	/**
	 * Adds the error to the list and shows it; opens the dialog if it isn't open. Runs on the UI thread.
	 */
	public void addError(DetailedError error) {
		_errors.add(error);
		// With no shell, or a disposed one, open() builds the area, which already lists the error
		// just added to _errors; adding it to _list here as well would list it twice.
		if (getShell() == null || getShell().isDisposed()) {
			open();
			return;
		}
		_list.add(titleOf(error));
		select(_errors.size() - 1);
	}

	private void select(int index) {
		_list.setSelection(index);
		showDetails(index);
	}

	private void showDetails(int index) {
		// Guards against -1 (no selection) and against indexes beyond _errors.
		if (index < 0 || index >= _errors.size())
			return;
		// The old detail controls are disposed before the new ones are made, so the FillLayout
		// only ever holds one error's controls.
		for (Control child : _details.getChildren())
			child.dispose();
		DetailedErrorDialog.createDetailedErrorControl(_details, _errors.get(index), DetailedErrorDialog.DEFAULT_TEXT_HEIGHT_HINT);
		_details.layout(true, true);
	}

	private static String titleOf(DetailedError error) {
		// An error without a title is listed by its description.
		return error.getTitle() != null ? error.getTitle() : error.getDescription();
	}
}
