/*
 * Checks that a MetaToggleButton releases all three fonts it uses when its parent shell is
 * disposed: child 1's normal font, child 2's small font, and the bold font child 1 gets once
 * selected.
 */
package com.dalvinia.plugin.wpicore.editors.testcase.modernheader;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class MetaToggleButtonTest
{
	/** Closing the shell that holds the button, as closing its editor does, frees the button's fonts. */
	@Test
	void closingTheShellFreesTheFonts()
	{
		Shell shell = new Shell(Display.getDefault());
		MetaToggleButton button = new MetaToggleButton(shell, SWT.NONE);
		Font main = button.getChildren()[1].getFont();
		Font small = button.getChildren()[2].getFont();
		// Selecting switches child 1 to a bold font, which is read afterwards so that it is
		// checked as well.
		button.setSelection(true);
		Font bold = button.getChildren()[1].getFont();
		shell.dispose();
		assertTrue(main.isDisposed());
		assertTrue(small.isDisposed());
		assertTrue(bold.isDisposed());
	}
}
