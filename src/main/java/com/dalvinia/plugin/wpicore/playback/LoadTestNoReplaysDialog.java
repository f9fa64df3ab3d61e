package com.dalvinia.plugin.wpicore.playback;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.dialogs.RememberChoiceDialog;

import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * Lists the given testcase names for the user; isOkToTest() becomes true only once the OK action
 * has run.
 */
public class LoadTestNoReplaysDialog extends RememberChoiceDialog
{
	private Set<String> _testcases;

	/**
	 * Instantiates a new dialog.
	 * @param shell the parent shell
	 * @param testcases the names of the testcases
	 */
	public LoadTestNoReplaysDialog(Shell shell, Set<String> testcases)
	{
		super(shell, "c.w.p.w.p.LoadTestNoReplaysDialog");
		_testcases = testcases;
	}

	@Override
	protected void performOkAction()
	{
		_ok_to_test = true;
	}

	public boolean isOkToTest()
	{
		return _ok_to_test;
	}

	/**
	 * Returns the detailed message.
	 * {@inheritDoc}
	 */
	@Override
	protected String getDetailedMessage()
	{
		// The message is the "detail" text, then each testcase name on its own line, then
		// "detail2". An empty set gives just the two texts joined together.
		StringBuilder buffer = new StringBuilder(TextFactory.getText("LoadTestNoReplay.detail"));
		for (String name : _testcases)
		{
			buffer.append("\n");
			buffer.append(name);
		}
		buffer.append(TextFactory.getText("LoadTestNoReplay.detail2"));
		return buffer.toString();
	}

	private boolean _ok_to_test = false;
}
