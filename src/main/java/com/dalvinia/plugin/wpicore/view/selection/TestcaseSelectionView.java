/*
 * Narrows WPSelectionView to testcase selections, so any other selection leaves the last testcase
 * selection on display.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import com.dalvinia.plugin.wpicore.selections.ITestcaseSelection;

/**
 * A selection view for the elements of one testcase (transactions, pages, the testcase itself): it takes only
 * testcase selections and keeps showing the last one when something else is selected.
 */
public abstract class TestcaseSelectionView extends WPSelectionView {
	@Override
	protected boolean validateId(Object selection) {
		// A rejected selection makes selectionChanged return early, so nothing changes.
		return selection instanceof ITestcaseSelection;
	}
}
