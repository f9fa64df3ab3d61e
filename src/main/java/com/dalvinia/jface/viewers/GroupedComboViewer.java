/*
 * Keeps separator rows from staying selected. A user's pick of a separator is undone by
 * reselecting the last real element, and a programmatic separator selection is ignored.
 */
package com.dalvinia.jface.viewers;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo viewer whose input may hold ComboSeparators between groups of elements: a separator shows as a line, and
 * choosing it moves the selection back to the element chosen before.
 */
public class GroupedComboViewer extends ComboViewer {
	/**
	 * The last element selected that is not a separator; null when none.
	 */
	private Object _last_selected;

	public GroupedComboViewer(Composite parent, int style) {
		super(parent, style);
		// Runs after the combo has already moved onto the clicked row, so a separator is visible
		// here and is replaced at once.
		getCombo().addListener(SWT.Selection, e -> {
			Object selected = getSelection().getFirstElement();
			if (selected instanceof ComboSeparator)
				setSelection(_last_selected == null ? StructuredSelection.EMPTY : new StructuredSelection(_last_selected));
			else
				_last_selected = selected;
		});
	}

	@Override
	public IStructuredSelection getSelection() {
		return (IStructuredSelection) super.getSelection();
	}

	/**
	 * Routing every selection through here keeps _last_selected current for programmatic changes
	 * too.
	 */
	@Override
	public void setSelection(ISelection selection) {
		Object selected = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		if (selected instanceof ComboSeparator)
			return;
		_last_selected = selected;
		super.setSelection(selection);
	}
}
