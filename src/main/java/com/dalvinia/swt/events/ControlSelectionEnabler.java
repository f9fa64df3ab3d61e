/*
 * Keeps a control enabled only while a JFace selection provider reports a non-empty selection.
 * Subclasses can change what counts as operable by overriding isOperableSelection.
 */
package com.dalvinia.swt.events;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Control;

/** enables a control based on whether or not a selection is operable */
public class ControlSelectionEnabler implements ISelectionChangedListener {

	public ControlSelectionEnabler(Control c) {
		Assert.isNotNull(c);
		_control = c;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent evt) {
		enableFor(evt.getSelection());
	}

	protected boolean isOperableSelection(ISelection selection) {
		return !selection.isEmpty();
	}

	protected void enableFor(ISelection selection) {
		_control.setEnabled(isOperableSelection(selection));
	}

	public void attachTo(ISelectionProvider provider) {
		provider.addSelectionChangedListener(this);
		// Applying the current selection right away sets the initial state, because the listener
		// only fires on later changes.
		enableFor(provider.getSelection());
	}

	public static void enableOnSelection(ISelectionProvider provider, Control c) {
		new ControlSelectionEnabler(c).attachTo(provider);
	}

	private final Control _control;
}
