/*
 * Checks that TestCaseConfigurationCommand applies a new loop configuration and that undo brings
 * back every setting it replaced.
 */
package com.webperfcenter.trainer.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webperfcenter.trainer.model.HTTPTestCase;

import org.junit.jupiter.api.Test;

class TestCaseConfigurationCommandTest
{
	@Test
	void undoRestoresTheLoopConfigurationTheTestcaseHadBefore()
	{
		HTTPTestCase testcase = new HTTPTestCase("Search");
		testcase.setOverrideRestartPage(true);
		testcase.setRestartPageIndex(1);
		testcase.setKeepUserStateAfterLoop(true);
		// Execute sets the restart override off, the run-to override on at page 4, and keep user
		// state off.
		TestCaseConfigurationCommand command = new TestCaseConfigurationCommand(testcase, testcase.getName(), false, -1, true, 4, null,
			false, true);

		command.execute();
		assertFalse(testcase.isOverrideRestartPage());
		assertTrue(testcase.isOverrideRuntoPage());
		assertEquals(4, testcase.getRuntoPageIndex());
		assertFalse(testcase.isKeepUserStateAfterLoop());

		// Undo must restore the state held before execute, including restart page 1, which execute
		// had set aside.
		command.undo();
		assertTrue(testcase.isOverrideRestartPage());
		assertEquals(1, testcase.getRestartPageIndex());
		assertFalse(testcase.isOverrideRuntoPage());
		assertTrue(testcase.isKeepUserStateAfterLoop());
	}
}
