package com.dalvinia.plugin.wpicore.selections;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

/** Extended interface, for replay and descendant awareness. */
public interface ISingleTestcaseMultipleElementsSelection 
	extends IRepositoryElementSelection, IMultipleTestcasesMultipleElementsSelection, ITestcaseSelection {
	
	/**
	 * When a replay is selected, this is the testcase the replay belongs to, not the replay's own
	 * testcase.
	 */
	public HTTPTestCase getRootTestcase(); // todo: ITestcase
	
	/** replay testcase, if present, else root testcase **/
	public HTTPTestCase getRootOrReplayTestcase();
	
	// TODO ITestcase.isReplay()? 
	public boolean isReplay();
	
	/** null if this is not a replay selection **/
	public HTTPTestCaseReplay getReplay();
}
