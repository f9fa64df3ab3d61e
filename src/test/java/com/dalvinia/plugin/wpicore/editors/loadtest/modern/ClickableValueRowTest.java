/*
 * Drives a ClickableValueRow in a test shell with synthetic SWT events and inspects its children
 * by index. The row's child 1 is a composite whose child 1 is the value badge, and child 2 is the
 * chevron, whose visibility marks the hover. One test sends MouseExit events at different points
 * to check when the hover ends. The other checks that setValue resizes the badge to its preferred
 * width. Each test disposes its shell in finally.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ClickableValueRowTest
{
	/**
	 * The shell is built but not opened, so the row can be added before the first layout; the 20
	 * px FillLayout margins leave room around the row.
	 */
	private static Shell openShell(int width)
	{
		Shell shell = new Shell(Display.getDefault());
		FillLayout layout = new FillLayout();
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		shell.setLayout(layout);
		shell.setBounds(400, 300, width, 100);
		return shell;
	}

	/**
	 * Lays out every descendant with changed set, then drains pending events so all sizes are real
	 * before the assertions read them.
	 */
	private static void open(Shell shell)
	{
		shell.open();
		shell.layout(true, true);
		while (shell.getDisplay().readAndDispatch())
			;
	}

	/**
	 * Coordinates are relative to the given control, and the row's listeners use them to decide
	 * whether the pointer has really left the row.
	 */
	private static void exit(Control control, int x, int y)
	{
		Event event = new Event();
		event.x = x;
		event.y = y;
		control.notifyListeners(SWT.MouseExit, event);
	}

	/** The pointer moving from the badge to another part of the row keeps the hover; leaving the row ends it. */
	@Test
	void hoverEndsOnlyWhenThePointerLeavesTheRow()
	{
		Shell shell = openShell(400);
		try {
			ClickableValueRow row = new ClickableValueRow(shell, "Ramp Pattern");
			open(shell);
			Control value_label = ((Composite)((Composite)row.getChildren()[1]).getChildren()[1]).getChildren()[0];
			Control chevron = row.getChildren()[2];
			row.notifyListeners(SWT.MouseEnter, new Event());
			assertTrue(chevron.getVisible());

			// Point (1,1) lies inside the value label and so still inside the row, so the chevron
			// must stay visible.
			exit(value_label, 1, 1);
			assertTrue(chevron.getVisible());

			// A point 15 px past the chevron's right edge is taken as outside the row, so the
			// hover must end.
			exit(chevron, chevron.getSize().x + 15, 1);
			assertFalse(chevron.getVisible());
		} finally {
			shell.dispose();
		}
	}

	/** A value longer than the one shown widens the badge to fit it. */
	@Test
	void aLongerValueWidensTheBadge()
	{
		Shell shell = openShell(600);
		try {
			ClickableValueRow row = new ClickableValueRow(shell, "Ramp Pattern");
			open(shell);
			Composite badge = (Composite)((Composite)row.getChildren()[1]).getChildren()[1];
			row.setValue("10 \u2192 250 users");
			// computeSize with changed true gives the badge's preferred width for the new text;
			// setValue must already have resized the badge to exactly that width, and the 600 px
			// shell leaves room for it.
			assertEquals(badge.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x, badge.getSize().x);
		} finally {
			shell.dispose();
		}
	}
}
