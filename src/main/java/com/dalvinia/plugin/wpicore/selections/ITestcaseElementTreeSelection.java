package com.dalvinia.plugin.wpicore.selections;

/**
 * A testcase element selection that can walk up to its parent element.
 */
public interface ITestcaseElementTreeSelection
	extends ISingleTestcaseElementSelection {

	/** Gets the parent selection, if a legal tree value. */
	public IRepositoryElementSelection getParentSelection();
	
}
