/*
 * Base for the navigator actions. It accepts a selection only when the base listener accepts it
 * and the selection resolves to a NavigatorSelection. It gives subclasses that resolved form.
 * Subclasses call super.updateSelection first and then read getNavigatorSelection, which resolves
 * the current structured selection again on every call.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.peltanor.plugin.wpicore.navigator2.NavigatorSelection;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

class NavigatorSelectionListenerAction extends BaseSelectionListenerAction {
	protected NavigatorSelectionListenerAction(String text) {
		super(text);
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}
		// The resolved value only decides enablement; it is not stored, so getNavigatorSelection
		// resolves it again.
		selection = (IStructuredSelection) NavigatorSelection.resolveAsNavigatorSelection(selection);
		return selection instanceof NavigatorSelection;
	}

	protected final NavigatorSelection getNavigatorSelection() {
		return  (NavigatorSelection) NavigatorSelection.resolveAsNavigatorSelection(getStructuredSelection());
	}
}
