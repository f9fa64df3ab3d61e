/*
 * Undoable command built with all seven loop settings of a testcase. Execute snapshots the
 * testcase's current settings into a State and then writes the new State; undo writes the snapshot
 * back. The name is used only in the command's text.
 */
package com.webperfcenter.trainer.command;

import com.webperfcenter.command.Command;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.tcloops.LoopExitCondition;

/**
 * Sets how a testcase loops: the page a loop restarts at, the page it runs to, the condition that
 * ends the loop, and whether the user state is kept after a loop and after the testcase.
 */
public class TestCaseConfigurationCommand implements Command {

	public TestCaseConfigurationCommand(HTTPTestCase testcase, String name, boolean override_restart_page, int restart_page,
			boolean override_runto_page, int runto_page, LoopExitCondition loop_exit, boolean keep_state_after_loop,
			boolean keep_state_after_testcase) {
		_testcase = testcase;
		_name = name;
		_new = new State(override_restart_page, restart_page, override_runto_page, runto_page, loop_exit, keep_state_after_loop,
			keep_state_after_testcase);
	}

	public void execute() {
		// The snapshot is taken at execute, so a redo after an undo records the values in force at
		// that moment.
		_old = new State(_testcase.isOverrideRestartPage(), _testcase.getRestartPageIndex(), _testcase.isOverrideRuntoPage(),
			_testcase.getRuntoPageIndex(), _testcase.getLoopExitCondition(), _testcase.isKeepUserStateAfterLoop(),
			_testcase.isKeepUserStateAfterTestcase());
		_new.applyTo(_testcase);
	}

	public void undo() {
		// An undo before any execute has no snapshot and does nothing.
		if (_old != null)
			_old.applyTo(_testcase);
	}

	@Override
	public String toString() {
		return "Configure " + _name;
	}

	/**
	 * Value holder for the seven settings, so a whole configuration can be captured and written
	 * back as one unit.
	 */
	private static class State {

		State(boolean override_restart_page, int restart_page, boolean override_runto_page, int runto_page, LoopExitCondition loop_exit,
				boolean keep_state_after_loop, boolean keep_state_after_testcase) {
			_override_restart_page = override_restart_page;
			_restart_page = restart_page;
			_override_runto_page = override_runto_page;
			_runto_page = runto_page;
			_loop_exit = loop_exit;
			_keep_state_after_loop = keep_state_after_loop;
			_keep_state_after_testcase = keep_state_after_testcase;
		}

		/**
		 * Writes every setting, even unchanged ones, so the testcase ends up matching this state
		 * exactly.
		 */
		void applyTo(HTTPTestCase testcase) {
			testcase.setOverrideRestartPage(_override_restart_page);
			testcase.setRestartPageIndex(_restart_page);
			testcase.setOverrideRuntoPage(_override_runto_page);
			testcase.setRuntoPageIndex(_runto_page);
			testcase.setLoopExitCondition(_loop_exit);
			testcase.setKeepUserStateAfterLoop(_keep_state_after_loop);
			testcase.setKeepUserStateAfterTestcase(_keep_state_after_testcase);
		}

		final boolean _override_restart_page;
		final int _restart_page;
		final boolean _override_runto_page;
		final int _runto_page;
		final LoopExitCondition _loop_exit;
		final boolean _keep_state_after_loop;
		final boolean _keep_state_after_testcase;
	}

	private final HTTPTestCase _testcase;
	private final String _name;
	private final State _new;
	/**
	 * Null until the first execute.
	 */
	private State _old;
}
