/*
 * Drives a TestcaseTypeSelector inside a real SWT shell and clicks its radio buttons by hand. It
 * checks that the listener hears each chosen type exactly once and that the layout brings the
 * chosen type's client control to the top. The radios are reached through the widget tree: the
 * first child of the selector's control is taken to hold one Button per type, with HTTP first.
 */
package com.dalvinia.plugin.wpicore.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.trainer.model.TestcaseType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (the Maven build runs the tests under xvfb-run).
 */
class TestcaseTypeSelectorTest
{
	@Test
	void switchingTypesShowsAndReportsOnlyTheTypeChosen()
	{
		Shell shell = new Shell(Display.getDefault());
		try
		{
			TestcaseTypeSelector selector = new TestcaseTypeSelector(shell, "Type");
			Label browser_panel = new Label(selector.getComposite(), SWT.NONE);
			selector.setClientControl(TestcaseType.HTTP, new Label(selector.getComposite(), SWT.NONE));
			selector.setClientControl(TestcaseType.REAL_BROWSER, browser_panel);
			List<TestcaseType> heard = new ArrayList<TestcaseType>();
			selector.addListener((source, type) -> heard.add(type));
			// The casts assume that the first child of the selector's control is a Composite
			// holding only Buttons, in the order HTTP then REAL_BROWSER. If that layout changes,
			// this lookup fails with a ClassCastException or picks the wrong radio.
			Button[] buttons = Arrays.stream(((Composite)((Composite)selector.getControl()).getChildren()[0]).getChildren())
				.map(Button.class::cast).toArray(Button[]::new);

			// the user clicks HTTP, then the browser type; as on GTK, the radio left raises its
			// selection event first
			buttons[0].setSelection(true);
			buttons[0].notifyListeners(SWT.Selection, null);
			// The deselection event of HTTP must not count as a choice, so that the listener ends
			// up with exactly the two entries compared below.
			buttons[0].setSelection(false);
			buttons[0].notifyListeners(SWT.Selection, null);
			buttons[1].setSelection(true);
			buttons[1].notifyListeners(SWT.Selection, null);

			assertEquals(Arrays.asList(TestcaseType.HTTP, TestcaseType.REAL_BROWSER), heard);
			// _child_layout is read directly. Its topControl must be the control registered for
			// the type chosen last, not the one for HTTP.
			assertSame(browser_panel, selector._child_layout.topControl);
		}
		finally
		{
			// Disposing the shell in finally also disposes the selector and its labels, so a
			// failed assertion leaves no widgets behind for the next test.
			shell.dispose();
		}
	}
}
