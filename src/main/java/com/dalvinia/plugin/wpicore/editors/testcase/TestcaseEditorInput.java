/*
 * Editor input contract that adds reading and changing the test case name.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.editors.INamedRepositoryElementEditorInput;

public interface TestcaseEditorInput extends INamedRepositoryElementEditorInput
{
	public String getTestcaseName();

	public void setTestcaseName(String tcname);
}
