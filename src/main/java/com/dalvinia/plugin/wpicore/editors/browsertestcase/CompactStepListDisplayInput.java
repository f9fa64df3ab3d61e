/*
 * Wraps the testcase that is handed to the compact step tree viewer as its input; the content
 * provider unwraps it with getTestcase to make the single root element.
 */
package com.dalvinia.plugin.wpicore.editors.browsertestcase;

import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseFacade;

/** Root of the compact step tree: the testcase whose steps are shown. */
public class CompactStepListDisplayInput
{
	public CompactStepListDisplayInput(BrowserTestcaseFacade testcase)
	{
		_testcase = testcase;
	}

	public BrowserTestcaseFacade getTestcase()
	{
		return _testcase;
	}

	private final BrowserTestcaseFacade _testcase;
}
