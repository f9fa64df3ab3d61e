/*
 * Selects the item behind a single navigator resource in the navigator view, after raising that
 * view for the current selection. The label is recomputed on every selection change from a summary
 * of the expanded selection.
 */
package com.peltanor.plugin.wpicore.navigator2.actions;

import com.webperfcenter.util.TextFactory;
import com.peltanor.plugin.wpicore.navigator2.Navigator2;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public class NavigatorSelectAction extends NavigatorSelectionListenerAction {
	public NavigatorSelectAction() {
		super(TextFactory.getText("Select_All"));
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		if (!super.updateSelection(selection)) {
			return false;
		}

		// The label is updated before the enablement check, so it changes even when the command
		// ends up disabled.
		setText(TextFactory.getText("Select_X_In_All_Open_Views", getNavigatorSelection().expandFolders().summarize(true)));
		// Enabled only for exactly one resource that exposes a non-null selection to apply.
		if (getNavigatorSelection().getResources().size() == 1 && getNavigatorSelection().getResources().iterator().next().getSelection() != null) {
			return true;
		}
		return false;
	}

	public void run() {
		// Requires the active workbench part to be a Navigator2 view, because it is cast to that
		// type.
		Navigator2 navigator_view = (Navigator2) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();
		navigator_view.raise(getNavigatorSelection());
		navigator_view.setSelection(getNavigatorSelection().getResources().iterator().next().getSelection());
	}
}
