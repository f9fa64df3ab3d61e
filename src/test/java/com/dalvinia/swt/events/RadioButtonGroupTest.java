package com.dalvinia.swt.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/** Needs a display (the Maven test run has one through xvfb-run). */
class RadioButtonGroupTest
{
	private static void select(Button button)
	{
		button.setSelection(true);
		Event event = new Event();
		event.widget = button;
		button.notifyListeners(SWT.Selection, event);
	}

	@Test
	void selectingOneRadioDeselectsTheOthersInOtherParents()
	{
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try
		{
			Button first = new Button(new Composite(shell, SWT.NONE), SWT.RADIO);
			Button second = new Button(new Composite(shell, SWT.NONE), SWT.RADIO);
			Button third = new Button(shell, SWT.RADIO);
			RadioButtonGroup group = new RadioButtonGroup();
			group.addButton(first);
			group.addButton(second);
			group.addButton(third);

			select(first);
			select(second);
			assertFalse(first.getSelection());
			assertTrue(second.getSelection());

			// a disposed button leaves the group
			second.dispose();
			select(third);
			assertTrue(third.getSelection());
			assertFalse(first.getSelection());
		}
		finally
		{
			shell.dispose();
		}
	}
}
