/*
 * Opens the dialog right after activation and turns its result into either an applied value or a
 * cancelled edit.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A dialog cell editor that opens its dialog as soon as it is activated, without a click on its button. The value
 * chosen in the dialog is applied; a cancelled dialog cancels the edit.
 */
public abstract class AutoActivatingDialogCellEditor extends DialogCellEditor {
	public AutoActivatingDialogCellEditor(Composite parent) {
		super(parent);
	}

	@Override
	public void activate() {
		super.activate();
		// asyncExec runs the dialog once activation has returned. The control check skips it if
		// the editor was disposed in the meantime.
		getControl().getDisplay().asyncExec(() -> {
			if (getControl() == null || getControl().isDisposed())
				return;
			Object value = openDialogBox(getControl());
			// A null result, for example from closing the dialog, cancels instead of applying.
			if (value != null) {
				markDirty();
				doSetValue(value);
				fireApplyEditorValue();
			} else {
				fireCancelEditor();
			}
		});
	}
}
