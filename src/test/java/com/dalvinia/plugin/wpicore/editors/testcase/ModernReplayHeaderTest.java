/*
 * Checks that once a replay is shown in the testcase context, the ModernReplayHeader's drop-down
 * offers every replay of the testcase. A display-wide Show filter copies the items of any menu
 * that appears and hides the menu again, so no popup is left open. The test clicks the third
 * control of the header's first group, then pumps events until items were captured.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalvinia.plugin.wpicore.editors.testcase.modernheader.ModernReplayHeader;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModernReplayHeaderTest
{
	@TempDir
	Path _dir;

	/** While a replay is shown, as after a Play, the header's list offers each replay of the testcase. */
	@Test
	void theReplayListOffersTheTestcasesReplaysWhileAReplayIsShown() throws Exception
	{
		HTTPTestCase recorded = new HTTPTestCase("Shop");
		// Two replays with different times; the second, played, is the one shown below, and both
		// must be offered.
		recorded.addReplay(new HTTPTestCaseReplay(recorded, new HTTPTestCase("Shop"), null, new Date(1000)));
		HTTPTestCaseReplay played = new HTTPTestCaseReplay(recorded, new HTTPTestCase("Shop"), null, new Date(2000));
		recorded.addReplay(played);
		TestcaseSelectionContext context = new TestcaseSelectionContext(
			new TestcaseEditorData(recorded, new WptRepository(new File(_dir.toFile(), "Shop.wpt"))));
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		List<String> offered = new ArrayList<>();
		// Hides the menu right after reading it, so a popup is not left open.
		Listener shown = e -> {
			if (e.widget instanceof Menu) {
				for (MenuItem item : ((Menu)e.widget).getItems())
					offered.add(item.getText());
				((Menu)e.widget).setVisible(false);
			}
		};
		// A display filter sees Show events from every widget, including a menu created only after
		// the click.
		display.addFilter(SWT.Show, shown);
		try {
			ModernReplayHeader header = new ModernReplayHeader(shell, context);
			// A replay is shown before the click, as after a Play.
			context.showReplay(played);
			Composite group = (Composite)header.getChildren()[0];
			// Child 2 of the first group is the control the test expects to open the list; the
			// MouseDown is delivered directly, without real input.
			group.getChildren()[2].notifyListeners(SWT.MouseDown, new Event());
			// Up to 20 rounds of draining the event queue, stopping as soon as items were
			// captured, in case the menu is shown from a later event.
			for (int i = 0; i < 20 && offered.isEmpty(); i++)
				while (display.readAndDispatch())
					;
			// The message prints the captured labels if the count is wrong.
			assertEquals(2, offered.size(), offered.toString());
		} finally {
			// Display.getDefault is shared by all tests, so the filter must be removed even when
			// the test fails.
			display.removeFilter(SWT.Show, shown);
			shell.dispose();
		}
	}
}
