/*
 * Structured selection that can also report its contents as single-testcase element selections.
 */
package com.dalvinia.plugin.wpicore.selections;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredSelection;

/** Compare Eclipse IStructuredSelection. **/

public interface IMultipleTestcasesMultipleElementsSelection extends
		IStructuredSelection {

	public Collection<? extends ISingleTestcaseElementSelection> getSelectedElements();
	
}
