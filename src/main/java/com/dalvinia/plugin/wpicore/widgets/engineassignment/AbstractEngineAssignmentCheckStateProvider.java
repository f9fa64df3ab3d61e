/*
 * Supplies the check state for engine assignment viewers: an element is checked only if it is an
 * AbstractEngineAssignmentSelection whose enabled flag is set, and nothing is ever grayed.
 */
package com.dalvinia.plugin.wpicore.widgets.engineassignment;

import org.eclipse.jface.viewers.ICheckStateProvider;

class AbstractEngineAssignmentCheckStateProvider implements
		ICheckStateProvider {

	public boolean isChecked(Object element) {
		if (element instanceof AbstractEngineAssignmentSelection)
			return ((AbstractEngineAssignmentSelection) element).getEnabled();
		return false;
	}

	public boolean isGrayed(Object element) {
		return false;
		
	}
}
