/*
 * Wraps an SWT Spinner as a JFace cell editor holding an Integer. Key, Enter, focus and modify
 * events of the spinner are passed to the CellEditor methods that apply, cancel or mark the edit.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * A cell editor for an Integer, in a spinner. Enter applies, Escape cancels, leaving the cell applies.
 */
public class SpinnerCellEditor extends CellEditor {
	/**
	 * Created in createControl, which the CellEditor constructor calls, so setRange works right
	 * after construction.
	 */
	private Spinner _spinner;

	public SpinnerCellEditor(Composite parent) {
		super(parent);
	}

	public void setRange(int min, int max) {
		// Only the bounds change; the current value, digits and increments are passed back as they
		// are.
		_spinner.setValues(_spinner.getSelection(), min, max, _spinner.getDigits(), _spinner.getIncrement(),
				_spinner.getPageIncrement());
	}

	@Override
	protected Control createControl(Composite parent) {
		_spinner = new Spinner(parent, SWT.NONE);
		_spinner.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// CellEditor.keyReleaseOccured cancels on Escape and applies on Enter; here it is
				// called on key press.
				keyReleaseOccured(e);
			}
		});
		// The default selection of the spinner applies the value and ends the edit.
		_spinner.addListener(SWT.DefaultSelection, e -> {
			fireApplyEditorValue();
			deactivate();
		});
		// By default in CellEditor, losing focus applies the value.
		_spinner.addListener(SWT.FocusOut, e -> focusLost());
		_spinner.addListener(SWT.Modify, e -> markDirty());
		return _spinner;
	}

	@Override
	protected Object doGetValue() {
		return Integer.valueOf(_spinner.getSelection());
	}

	@Override
	protected void doSetFocus() {
		_spinner.setFocus();
	}

	@Override
	protected void doSetValue(Object value) {
		// A value that is not a Number, including null, shows as 0.
		_spinner.setSelection(value instanceof Number ? ((Number) value).intValue() : 0);
	}
}
