/*
 * Undoable command that sets the testcase's configured flag and, on undo, puts back the value it
 * found when execute ran.
 */
package com.webperfcenter.trainer.command;

import com.webperfcenter.command.Command;
import com.webperfcenter.trainer.model.HTTPTestCase;

/**
 * Marks a testcase configured (or not) for replay.
 */
public class MarkTestcaseConfiguredCommand implements Command {

	public MarkTestcaseConfiguredCommand(HTTPTestCase testcase, boolean configured) {
		_testcase = testcase;
		_configured = configured;
	}

	public void execute() {
		// Read at execute rather than at construction, so undo restores the flag as it was just
		// before this change.
		_was_configured = _testcase.isConfigured();
		_testcase.setConfigured(_configured);
	}

	public void undo() {
		_testcase.setConfigured(_was_configured);
	}

	private final HTTPTestCase _testcase;
	private final boolean _configured;
	private boolean _was_configured;
}
