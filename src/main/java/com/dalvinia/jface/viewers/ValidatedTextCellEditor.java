/*
 * Colours the text red and shows the validator's message as tooltip whenever the value turns
 * invalid, and clears both when it is valid again. It does this through its own listener on value
 * changes.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text cell editor that shows while typing whether its validator accepts the text: red text with the validator's
 * message as tooltip when it doesn't. An invalid value is not applied (the viewer checks isValueValid).
 */
public class ValidatedTextCellEditor extends TextCellEditor {
	public ValidatedTextCellEditor(Composite parent) {
		this(parent, SWT.SINGLE);
	}

	public ValidatedTextCellEditor(Composite parent, int style) {
		super(parent, style);
		// Only value changes matter here; apply and cancel are left to the editor's other
		// listeners.
		addListener(new ICellEditorListener() {
			@Override
			public void editorValueChanged(boolean old_valid, boolean new_valid) {
				showValidity();
			}

			@Override
			public void cancelEditor() {
			}

			@Override
			public void applyEditorValue() {
			}
		});
	}

	private void showValidity() {
		Text text = (Text) getControl();
		// Skipped before the control exists or after it is disposed.
		if (text == null || text.isDisposed())
			return;
		boolean valid = isValueValid();
		// null restores the default colour and removes the tooltip.
		text.setForeground(valid ? null : text.getDisplay().getSystemColor(SWT.COLOR_RED));
		text.setToolTipText(valid ? null : getErrorMessage());
	}
}
