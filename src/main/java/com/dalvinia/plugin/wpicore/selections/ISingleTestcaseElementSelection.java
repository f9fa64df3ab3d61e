/*
 * Narrows a testcase selection to one element. It adds a source, a title and the inherent
 * selections tied to that element, and re-declares the inherited testcase and replay accessors.
 */
package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import java.util.Collection;

public interface ISingleTestcaseElementSelection 
	extends ISingleTestcaseMultipleElementsSelection, ITestcaseSelection {
	
	@Override
	public HTTPTestCase getRootTestcase();

	public String getSource();
	
	public String getTitle();
	
	@Override
	HTTPTestCase getRootOrReplayTestcase();
	
	public Collection<? extends ISingleTestcaseElementSelection> getInherentSelections();

	@Override
	boolean isReplay();

	@Override
	HTTPTestCaseReplay getReplay();	
	
	@Override
	Collection<? extends ISingleTestcaseElementSelection> getSelectedElements();
}
